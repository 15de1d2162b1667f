// Stand-in for the torrent runtime's backend.cjs, the entry StreamingTorrentEngine starts as
//   node backend.cjs <runtime.json> <session root> --prepared 0 streaming
// It publishes endpoint.json (open, stats), opens one torrent per process through the loader's
// loopback-only client, writes metadata.torrent, logs to backend.jsonl, and when stdin closes
// destroys the client and logs cleanup_complete.
// LocalReferenceBackend starts it with the mode "reference": endpoint.json and the open reply then
// name open, stats, start, stop and url (the payload); open only records the source, POST start
// (202) begins the torrent, POST stop shuts down. runtime.json's trackers serve an open without any.
'use strict'
const fs = require('node:fs')
const path = require('node:path')

const [runtimeFile, root] = process.argv.slice(2)
const reference = process.argv[6] === 'reference'
if (!runtimeFile || !root) { console.error('usage: backend.cjs <runtime.json> <session root> [--prepared N] [mode]'); process.exit(2) }
const runtime = JSON.parse(fs.readFileSync(runtimeFile, 'utf8'))
const loader = require(runtime.loader || path.join(__dirname, 'engine-loader.cjs'))
const { serve } = require(runtime.bundle || path.join(__dirname, 'server.js'))

const dataDir = path.resolve(root, 'data')
const VIDEO = /\.(mp4|mkv|webm|avi|mov|m4v|ts)$/i

function log (event, fields = {}) {
  fs.appendFileSync(path.join(root, 'backend.jsonl'), JSON.stringify({ time: new Date().toISOString(), event, ...fields }) + '\n')
}
function writeAtomically (file, data) {
  fs.writeFileSync(file + '.tmp', data); fs.renameSync(file + '.tmp', file)
}
function httpError (status, message) { return Object.assign(new Error(message), { status }) }

const state = { client: null, torrent: null, file: null, metadata: null, failure: null, request: null, from: 0, criticalPiece: -1, integrityRetries: 0, discoveryCacheHit: false }

function fail (reason, error) {
  if (state.failure) return
  state.failure = reason
  log('failure', { reason, message: error ? String(error.message || error) : undefined })
}

async function open (body) {
  const hash = String(body?.hash ?? '').toLowerCase()
  const index = body?.fileIndex ?? null
  if (!/^[a-f0-9]{40}$/.test(hash)) throw httpError(400, 'hash')
  if (index !== null && !(Number.isInteger(index) && index >= 0)) throw httpError(400, 'fileIndex')
  // One torrent per process: the engine reuses a session only for the same request.
  if (state.request) {
    if (state.request.hash === hash && state.request.index === index) return { ok: true, reopened: true }
    throw httpError(409, 'session_in_use')
  }
  let [trackers, dropped] = loader.loopbackTrackers(body.trackers ?? runtime.trackers)
  // Where Windows finds peers through DHT and public trackers, the loopback seed's tracker
  // (AURORA_SEED_TRACKER, set by stubs/start.sh) stands in for them.
  if (trackers.length === 0) trackers = loader.loopbackTrackers([process.env.AURORA_SEED_TRACKER ?? ''])[0]
  state.request = { hash, index }
  log('open', { hash, fileIndex: index, trackers, droppedTrackers: dropped, cachedMetadata: body.cachedMetadata === true })
  if (reference) { state.pending = { body, hash, index, trackers }; return published() }
  return begin(body, hash, index, trackers)
}

async function begin (body, hash, index, trackers) {
  let id = `magnet:?xt=urn:btih:${hash}`
  const staged = path.join(root, 'cached-metadata.torrent')
  if (body.cachedMetadata === true && fs.existsSync(staged)) {
    try {
      const parsed = await loader.parseTorrent(fs.readFileSync(staged))
      if (parsed.infoHash !== hash) throw new Error('info hash differs')
      // Only the request's trackers, and no web seeds, whatever the cached file lists.
      parsed.announce = trackers; parsed.urlList = []
      id = parsed; state.discoveryCacheHit = true
    } catch (error) { log('cached_metadata_ignored', { message: error.message }) }
  }
  // Without a loopback tracker no peer can be found here: say so at once rather than time out.
  if (trackers.length === 0) { fail('no_loopback_tracker'); return { ok: true } }
  const torrent = state.client.add(id, { path: dataDir, announce: trackers, deselect: true })
  state.torrent = torrent
  torrent.on('warning', error => { if (/failed verification/.test(error.message)) state.integrityRetries++ })
  torrent.on('error', error => fail('torrent', error))
  torrent.once('ready', () => select(torrent, index))
  return { ok: true }
}

// Same rules as TorrentEngine.prepare: a requested index must be a non-empty video file; with no
// index exactly one video must exist.
function select (torrent, requested) {
  try {
    writeAtomically(path.join(root, 'metadata.torrent'), torrent.torrentFile)
    const files = torrent.files
    if (files.length < 1 || files.length > 4096) return fail('metadata_file_count')
    if (!(torrent.pieceLength > 0) || torrent.pieceLength > 64 * 1024 * 1024) return fail('metadata_piece_size')
    if (files.some(f => !path.resolve(dataDir, f.path).startsWith(dataDir + path.sep))) return fail('metadata')
    const videos = files.map((f, i) => i).filter(i => files[i].length > 0 && VIDEO.test(files[i].name))
    let chosen
    if (requested !== null) {
      if (!videos.includes(requested)) return fail('file')
      chosen = requested
    } else {
      if (videos.length !== 1) return fail('ambiguous')
      chosen = videos[0]
    }
    const file = files[chosen]
    file.select()
    state.file = file
    state.metadata = { index: chosen, name: file.name, length: file.length }
    log('metadata', { ...state.metadata, files: files.length, pieceLength: torrent.pieceLength, discoveryCacheHit: state.discoveryCacheHit })
  } catch (error) { fail('metadata', error) }
}

// Reference mode: discovery starts only when asked, once, for the opened source.
async function start () {
  if (!state.request) throw httpError(409, 'not_opened')
  const pending = state.pending
  state.pending = null
  if (pending) await begin(pending.body, pending.hash, pending.index, pending.trackers)
  return { ok: true }
}

function published () {
  return { open: endpoints.open, stats: endpoints.stats, start: endpoints.start, stop: endpoints.stop, url: endpoints.payload }
}

function pieceOf (file, position) { return Math.floor((file.offset + position) / state.torrent.pieceLength) }

// Verified bytes of the file counted from position up to the first missing piece.
function verifiedRun (file, position) {
  let at = position
  while (at < file.length && state.torrent.bitfield.get(pieceOf(file, at))) {
    at = (pieceOf(file, at) + 1) * state.torrent.pieceLength - file.offset
  }
  return Math.max(0, Math.min(at, file.length) - position)
}

function verifiedTotal (file) {
  const size = state.torrent.pieceLength
  let total = 0
  for (let piece = pieceOf(file, 0); file.length > 0 && piece <= pieceOf(file, file.length - 1); piece++) {
    if (!state.torrent.bitfield.get(piece)) continue
    total += Math.min((piece + 1) * size, file.offset + file.length) - Math.max(piece * size, file.offset)
  }
  return total
}

function stats (from) {
  const file = state.file; const torrent = state.torrent
  if (file && Number.isSafeInteger(from) && from >= 0 && from <= file.length) {
    state.from = from
    // Playback stands at from: the next pieces there go first.
    const piece = pieceOf(file, Math.min(from, file.length - 1))
    if (from < file.length && piece !== state.criticalPiece && !torrent.destroyed) {
      state.criticalPiece = piece
      torrent.critical(piece, Math.min(piece + 3, pieceOf(file, file.length - 1)))
    }
  }
  return {
    metadata: state.metadata,
    url: endpoints.payload,
    failure: state.failure,
    received: torrent ? torrent.received : 0,
    verifiedBytes: file ? verifiedTotal(file) : 0,
    // The whole selected file is kept on disk for the session: the budget is its length.
    cacheBudgetBytes: file ? file.length : 0,
    verifiedAheadBytes: file ? verifiedRun(file, state.from) : 0,
    evictions: 0,
    integrityRetries: state.integrityRetries,
    verifiedPrefixBytes: file ? verifiedRun(file, 0) : 0,
    peers: torrent ? torrent.numPeers : 0,
    discoveryCacheHit: state.discoveryCacheHit,
  }
}

let endpoints = null
let server = null
let closing = false

async function shutdown (reason) {
  if (closing) return
  closing = true
  log('cleanup_start', { reason })
  const step = (work, ms) => Promise.race([new Promise(resolve => work(resolve)), new Promise(resolve => setTimeout(resolve, ms))])
  if (server) { server.closeAllConnections(); await step(done => server.close(() => done()), 1000) }
  if (state.client) await step(done => state.client.destroy(() => done()), 3000)
  fs.rmSync(dataDir, { recursive: true, force: true })
  log('cleanup_complete')
  process.exit(0)
}

async function main () {
  log('start', { pid: process.pid, args: process.argv.slice(4), node: process.version })
  if (runtime.publicPeers) log('public_peers_ignored', { reason: 'stand-in is loopback only' })
  process.stdin.on('end', () => shutdown('stdin_closed'))
  process.stdin.on('error', () => shutdown('stdin_error'))
  process.stdin.resume()
  process.on('SIGTERM', () => shutdown('SIGTERM'))
  process.on('SIGINT', () => shutdown('SIGINT'))
  state.client = await loader.createClient()
  state.client.on('error', error => fail('engine', error))
  const served = await serve({ open, stats, file: () => (state.failure ? null : state.file), failure: () => state.failure, ...(reference ? { start, stop: () => shutdown('stop') } : {}) })
  server = served.server
  endpoints = served
  if (closing) return
  writeAtomically(path.join(root, 'endpoint.json'), JSON.stringify(reference ? published() : { open: served.open, stats: served.stats }))
  log('endpoint', { open: served.open, stats: served.stats, payload: served.payload })
}

main().catch(error => {
  try { log('start_failed', { message: String(error && error.stack || error) }) } catch {}
  console.error(error)
  process.exit(1)
})
