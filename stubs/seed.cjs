// Stand-in for the public swarm behind a torrent: a BitTorrent tracker on 127.0.0.1 (http announce)
// and a seed of one media file, with the same loopback-only library setup as the runtime.
//   node stubs/seed.cjs [--file PATH] [--make-video PATH [--seconds N] [--language CODE]] [--tracker-port N]
// --file takes a file, or a folder for a multi-file torrent.
// --make-video writes a test video (ffmpeg testsrc + sine, mp4) to PATH unless it exists, --seconds
// long (default 180, 3 min) with its audio tagged --language (default por, Portuguese).
// Prints one JSON line {magnet, infoHash, tracker, file} and runs until killed, or until stdin
// closes when stdin is a pipe.
'use strict'
const fs = require('node:fs')
const path = require('node:path')
const { execFileSync } = require('node:child_process')
const { pathToFileURL } = require('node:url')
const loader = require('./torrent-runtime/engine-loader.cjs')

function option (name) {
  const at = process.argv.indexOf(name)
  return at > 0 ? process.argv[at + 1] : undefined
}

function makeVideo (target, seconds, language) {
  if (fs.existsSync(target)) return
  fs.mkdirSync(path.dirname(target), { recursive: true })
  // Debian's ffmpeg, installed when missing (as root, or through sudo).
  execFileSync('sh', ['-c', 'command -v ffmpeg >/dev/null || { S=$([ "$(id -u)" = 0 ] || echo sudo); $S apt-get update -qq && DEBIAN_FRONTEND=noninteractive $S apt-get install -y -qq --no-install-recommends ffmpeg >/dev/null; }'], { stdio: ['ignore', 2, 2] })
  execFileSync('ffmpeg', ['-hide_banner', '-loglevel', 'error', '-y',
    '-f', 'lavfi', '-i', `testsrc=duration=${seconds}:size=640x360:rate=25`,
    '-f', 'lavfi', '-i', `sine=frequency=440:duration=${seconds}`,
    '-c:v', 'libx264', '-pix_fmt', 'yuv420p', '-c:a', 'aac', '-metadata:s:a:0', `language=${language}`, '-shortest', '-movflags', '+faststart', target], { stdio: ['ignore', 2, 2] })
}

async function main () {
  const made = option('--make-video')
  if (made) makeVideo(path.resolve(made), option('--seconds') || 180, option('--language') || 'por')
  const file = path.resolve(option('--file') || made || '')
  if (!(made || option('--file')) || !fs.existsSync(file)) throw new Error('give --file PATH or --make-video PATH')

  const runtimeModules = path.join(__dirname, 'torrent-runtime', 'node_modules')
  const { Server } = await import(pathToFileURL(path.join(runtimeModules, 'bittorrent-tracker', 'index.js')).href)
  const tracker = new Server({ http: true, udp: false, ws: false, stats: false, trustProxy: false })
  await new Promise((resolve, reject) => {
    tracker.once('error', reject)
    tracker.listen(Number(option('--tracker-port') || 0), '127.0.0.1', resolve)
  })
  const announce = `http://127.0.0.1:${tracker.http.address().port}/announce`

  const client = await loader.createClient()
  const torrent = await new Promise((resolve, reject) => {
    client.once('error', reject)
    client.seed(file, { announce: [announce], urlList: [], createdBy: 'aurora-seed-stand-in' }, resolve)
  })
  const magnet = `magnet:?xt=urn:btih:${torrent.infoHash}&dn=${encodeURIComponent(torrent.name)}&tr=${encodeURIComponent(announce)}`
  process.stdout.write(JSON.stringify({ magnet, infoHash: torrent.infoHash, tracker: announce, file }) + '\n')

  let stopping = false
  const stop = () => {
    // A signal and the end of stdin can both arrive: the client is destroyed once.
    if (stopping) return
    stopping = true
    const exit = () => process.exit(0)
    setTimeout(exit, 3000).unref()
    client.destroy(() => tracker.close(exit))
  }
  process.on('SIGTERM', stop)
  process.on('SIGINT', stop)
  if (fs.fstatSync(0).isFIFO()) { process.stdin.on('end', stop); process.stdin.resume() }
}

main().catch(error => { console.error(error.message); process.exit(1) })
