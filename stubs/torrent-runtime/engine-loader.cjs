// Stand-in for the torrent runtime's engine-loader.cjs: loads the torrent library (WebTorrent from
// npm) set up for loopback-only work. No DHT, LSD, UPnP/NAT-PMP, uTP, PEX or web seeds; peers
// outside 127.0.0.0/8 are blocked; only loopback trackers are kept; sockets listen on 127.0.0.1.
'use strict'
const net = require('node:net')
const { register } = require('node:module')

// WebTorrent imports a WebRTC binding whose native part is a separate download. Peers here are
// plain TCP, so that import is answered with an empty module.
const noWebRtc = 'data:text/javascript,' + encodeURIComponent(
  'export const RTCPeerConnection = undefined, RTCSessionDescription = undefined, RTCIceCandidate = undefined')
register('data:text/javascript,' + encodeURIComponent(
  `export async function resolve (specifier, context, next) {
     return specifier === 'webrtc-polyfill' ? { url: ${JSON.stringify(noWebRtc)}, shortCircuit: true } : next(specifier, context)
   }`))

// A server that names no host would listen on every interface: in this process it gets 127.0.0.1.
const listen = net.Server.prototype.listen
net.Server.prototype.listen = function (...args) {
  if (args[0] !== null && typeof args[0] === 'object') {
    if (args[0].host === undefined && args[0].path === undefined) args[0] = { ...args[0], host: '127.0.0.1' }
  } else if (typeof args[0] !== 'string' && typeof args[1] !== 'string') {
    args.splice(1, 0, '127.0.0.1')
  }
  return listen.apply(this, args)
}

const OUTSIDE_LOOPBACK = [
  { start: '0.0.0.0', end: '126.255.255.255' },
  { start: '128.0.0.0', end: '255.255.255.255' },
]

function isLoopbackHost (host) {
  return host === 'localhost' || host === '[::1]' || /^127\.\d{1,3}\.\d{1,3}\.\d{1,3}$/.test(host)
}

// Keeps the http, https and udp trackers whose host is loopback; returns [kept, dropped].
function loopbackTrackers (list) {
  const kept = []; const dropped = []
  for (const value of Array.isArray(list) ? list : []) {
    let ok = false
    try {
      const url = new URL(String(value))
      ok = ['http:', 'https:', 'udp:'].includes(url.protocol) && isLoopbackHost(url.hostname)
    } catch {}
    ;(ok ? kept : dropped).push(String(value))
  }
  return [[...new Set(kept)], dropped]
}

async function createClient () {
  // uTP is off and its native module is not installed: its import-time warning is dropped.
  const warn = console.warn
  console.warn = (...args) => { if (!String(args[0]).startsWith('WebTorrent: uTP not supported')) warn(...args) }
  const { default: WebTorrent } = await import('webtorrent').finally(() => { console.warn = warn })
  const client = new WebTorrent({
    dht: false, lsd: false, natUpnp: false, natPmp: false, utp: false, utPex: false,
    webSeeds: false, tracker: {}, blocklist: OUTSIDE_LOOPBACK,
  })
  await new Promise((resolve, reject) => { client.once('ready', resolve); client.once('error', reject) })
  return client
}

async function parseTorrent (buffer) {
  const { default: parse } = await import('parse-torrent')
  return parse(buffer)
}

module.exports = { createClient, loopbackTrackers, parseTorrent }
