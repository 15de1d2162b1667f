// Stand-in for the external player of the local reference test (an mpv host that draws into the
// window handle it is given). It draws nothing; it reads the URL it is given for real and answers
// the events LocalReferenceSession reads.
//   node player.cjs [--hold]        (LocalReferenceBackend starts it; --hold outside direct modes)
// stdin: one JSON line {"command":"load","url","handle","language"}, then the words release, pause,
//   resume and stop, one a line. With --hold the first frame waits for "release".
// stdout: JSON lines {"event","at" (epoch ms),...}: media {duration (s), tracks [{type, lang}]},
//   first_visible_frame, sample {position (s)}, stall_start, stall_end, error {message}.
// The media facts come from ffprobe and the first frame from ffmpeg decoding one, both reading the
// URL. Playback then reads the file by HTTP range at the media's byte rate against a clock that
// stops while paused or stalled: a stall starts when the clock reaches the bytes read and ends once
// 2 s of media are read ahead (or the file is complete). At the end it stays on the last frame.
'use strict'
const http = require('node:http')
const readline = require('node:readline')
const { execFile } = require('node:child_process')

const hold = process.argv.includes('--hold')
const AHEAD_SECONDS = 30
const children = new Set()
let load = null
let released = !hold
let release = null
let paused = false

function emit (event, fields = {}) { process.stdout.write(JSON.stringify({ event, at: Date.now(), ...fields }) + '\n') }
function sleep (ms) { return new Promise(resolve => setTimeout(resolve, ms)) }
function stop () { for (const child of children) child.kill('SIGKILL'); process.exit(0) }

function tool (command, args) {
  return new Promise((resolve, reject) => {
    const child = execFile(command, args, { maxBuffer: 4 * 1024 * 1024 }, (error, stdout, stderr) => {
      children.delete(child)
      if (error) reject(new Error(`${command}_failed: ${String(stderr).trim().split('\n').pop() || error.message}`)); else resolve(stdout)
    })
    children.add(child)
  })
}

// Asks for the first byte until the payload answers 206 (503 while the torrent has no metadata);
// returns the file length from Content-Range.
async function payloadLength (url) {
  for (;;) {
    const response = await new Promise((resolve, reject) => http.get(url, { headers: { Range: 'bytes=0-0' } }, resolve).on('error', reject))
    response.resume()
    if (response.statusCode === 206) return Number(/\/(\d+)$/.exec(response.headers['content-range'] || '')?.[1])
    if (response.statusCode !== 503) throw new Error(`payload_http_${response.statusCode}`)
    await sleep(250)
  }
}

async function play (command) {
  console.error(`load handle=${command.handle} language=${command.language} url=${command.url}`)
  const url = command.url
  const length = await payloadLength(url)
  const probe = JSON.parse(await tool('ffprobe', ['-v', 'error', '-of', 'json', '-show_format', '-show_streams', url]))
  const duration = Number(probe.format.duration)
  if (!(length > 0 && duration > 0)) throw new Error('media_unreadable')
  emit('media', { duration, tracks: probe.streams.map(s => ({ type: s.codec_type, lang: s.tags?.language ?? null })) })
  if (!released) await new Promise(resolve => { release = resolve })
  await tool('ffmpeg', ['-v', 'error', '-nostdin', '-i', url, '-map', '0:v:0', '-frames:v', '1', '-f', 'null', '-'])
  emit('first_visible_frame')

  const rate = length / duration
  let read = 0
  let held = null
  let position = 0
  let stalled = false
  const needed = () => Math.min(length, Math.ceil(position * rate))
  const fetch = () => {
    if (read >= length) return
    const again = () => { held = null; setTimeout(fetch, 250) }
    http.get(url, { headers: { Range: `bytes=${read}-` } }, response => {
      if (response.statusCode !== 206) { response.resume(); return again() }
      response.on('data', chunk => {
        read += chunk.length
        if (read - needed() > AHEAD_SECONDS * rate) { response.pause(); held = response }
      })
      response.on('close', again)
    }).on('error', again)
  }
  fetch()
  let last = Date.now()
  let sampled = 0
  setInterval(() => {
    const now = Date.now()
    if (!paused && !stalled) position = Math.min(duration, position + (now - last) / 1000)
    last = now
    if (!stalled && read < needed()) {
      stalled = true
      position = read / rate
      emit('stall_start')
    } else if (stalled && (read >= length || read - needed() >= 2 * rate)) {
      stalled = false
      emit('stall_end')
    }
    if (held && read - needed() <= AHEAD_SECONDS * rate) { held.resume(); held = null }
    if (now - sampled >= 1000) { sampled = now; emit('sample', { position }) }
  }, 100)
}

readline.createInterface({ input: process.stdin }).on('line', line => {
  const text = line.trim()
  if (text === 'stop') return stop()
  if (!load) {
    try { load = JSON.parse(text) } catch { return }
    if (load.command !== 'load') { load = null; return }
    play(load).catch(error => emit('error', { message: String(error.message || error) }))
  } else if (text === 'release') { released = true; release?.() } else if (text === 'pause') { paused = true } else if (text === 'resume') { paused = false }
}).on('close', stop)
