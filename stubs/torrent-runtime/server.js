// Stand-in for the torrent runtime's server.js bundle: serves the endpoints StreamingTorrentEngine
// drives (POST open, GET stats?from=N) and the ranged payload it reads, on 127.0.0.1 with an
// ephemeral port, under a random path token; POST start and stop when the session offers them.
'use strict'
const http = require('node:http')
const crypto = require('node:crypto')

function reply (res, status, body, headers = {}) {
  const text = JSON.stringify(body)
  res.writeHead(status, { 'Content-Type': 'application/json', 'Content-Length': Buffer.byteLength(text), 'Cache-Control': 'no-store', ...headers })
  res.end(text)
}

function readJson (req, limit = 64 * 1024) {
  return new Promise((resolve, reject) => {
    let size = 0; const chunks = []
    req.on('data', chunk => {
      size += chunk.length
      if (size > limit) { reject(Object.assign(new Error('body_too_large'), { status: 413 })); req.destroy() } else chunks.push(chunk)
    })
    req.on('end', () => {
      try { resolve(JSON.parse(Buffer.concat(chunks).toString('utf8') || 'null')) } catch { reject(Object.assign(new Error('bad_json'), { status: 400 })) }
    })
    req.on('error', reject)
  })
}

// "bytes=a-b", "bytes=a-" or "bytes=-n" against length; null when unsatisfiable, undefined when absent.
function parseRange (header, length) {
  if (header === undefined) return undefined
  const match = /^bytes=(\d*)-(\d*)$/.exec(String(header).trim())
  if (!match || (match[1] === '' && match[2] === '')) return null
  let start, end
  if (match[1] === '') { start = Math.max(0, length - Number(match[2])); end = length - 1 } else {
    start = Number(match[1]); end = match[2] === '' ? length - 1 : Math.min(Number(match[2]), length - 1)
  }
  return start < length && start <= end ? { start, end } : null
}

async function sendPayload (req, res, session) {
  const file = session.file()
  if (!file) return reply(res, 503, { error: session.failure() || 'metadata_not_ready' })
  const length = file.length
  const range = parseRange(req.headers.range, length)
  if (range === null) return reply(res, 416, { error: 'range' }, { 'Content-Range': `bytes */${length}` })
  const { start, end } = range || { start: 0, end: length - 1 }
  const headers = { 'Content-Type': 'application/octet-stream', 'Accept-Ranges': 'bytes', 'Content-Length': end - start + 1, 'Cache-Control': 'no-store' }
  if (range) headers['Content-Range'] = `bytes ${start}-${end}/${length}`
  res.writeHead(range ? 206 : 200, headers)
  if (req.method === 'HEAD' || length === 0) return res.end()
  // The file's iterator yields only pieces whose hash was verified, asking for missing ones first.
  const pieces = file[Symbol.asyncIterator]({ start, end })
  res.on('close', () => { Promise.resolve(pieces.return()).catch(() => {}) })
  let left = end - start + 1
  try {
    for await (let chunk of pieces) {
      if (res.destroyed) break
      if (chunk.length > left) chunk = chunk.subarray(0, left)
      left -= chunk.length
      if (!res.write(chunk)) await new Promise(resolve => { res.once('drain', resolve); res.once('close', resolve) })
      if (left === 0) break
    }
    // A body cut short (torrent closed, store error) is never passed off as complete.
    if (left === 0) res.end(); else res.destroy()
  } catch {
    res.destroy()
  }
}

// session: { open(body) -> Promise<object>, stats(from) -> object, file() -> WebTorrent file | null, failure() }
function serve (session) {
  const token = crypto.randomBytes(16).toString('hex')
  const server = http.createServer(async (req, res) => {
    try {
      const url = new URL(req.url, 'http://127.0.0.1')
      const route = url.pathname.startsWith(`/${token}/`) ? url.pathname.slice(token.length + 2) : ''
      if (route === 'open' && req.method === 'POST') return reply(res, 200, await session.open(await readJson(req)))
      if (route === 'stats' && req.method === 'GET') {
        const from = url.searchParams.get('from')
        return reply(res, 200, session.stats(from === null ? null : Number(from)))
      }
      if (route === 'payload' && (req.method === 'GET' || req.method === 'HEAD')) return await sendPayload(req, res, session)
      if (route === 'start' && req.method === 'POST' && session.start) return reply(res, 202, await session.start())
      if (route === 'stop' && req.method === 'POST' && session.stop) { reply(res, 200, { ok: true }); return res.on('finish', session.stop) }
      reply(res, 404, { error: 'not_found' })
    } catch (error) {
      if (!res.headersSent) reply(res, error.status || 500, { error: error.message })
      else res.destroy()
    }
  })
  return new Promise((resolve, reject) => {
    server.once('error', reject)
    server.listen(0, '127.0.0.1', () => {
      const base = `http://127.0.0.1:${server.address().port}/${token}`
      resolve({ server, open: `${base}/open`, stats: `${base}/stats`, payload: `${base}/payload`, start: `${base}/start`, stop: `${base}/stop` })
    })
  })
}

module.exports = { serve, parseRange }
