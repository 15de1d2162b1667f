// Makes a local reference config that names the loopback seed, for -Daurora.local.reference:
//   node stubs/local-reference/seed-config.cjs [--mode aurora|streaming] [--dir build/local-reference]
// Starts stubs/seed.cjs --make-video DIR/clip-10s-eng.mp4 (10 s, audio tagged English, which the
// reference title's original "en" accepts; at under 512 KiB the whole clip is the startup reserve,
// so it passes once fully verified, as a fast swarm lets it), fills config.template.json with the
// seed's info hash, its loopback tracker and the mode into DIR/config.json, prints the property to
// pass, and keeps the seed running until this is stopped (Ctrl-C) or its stdin closes.
// config.json: hash (40 hex, file 0 is played), startupMode (aurora, streaming; stremio is the
// one-shot direct test pinned to another hash), trackers (the only ones the runtime announces to).
'use strict'
const fs = require('node:fs')
const path = require('node:path')
const readline = require('node:readline')
const { spawn } = require('node:child_process')

function option (name, fallback) {
  const at = process.argv.indexOf(name)
  return at > 0 ? process.argv[at + 1] : fallback
}
const dir = path.resolve(option('--dir', 'build/local-reference'))
const mode = option('--mode', 'aurora')
fs.mkdirSync(dir, { recursive: true })

const seed = spawn(process.execPath, [path.join(__dirname, '..', 'seed.cjs'), '--make-video', path.join(dir, 'clip-10s-eng.mp4'), '--seconds', '10', '--language', 'eng'], { stdio: ['pipe', 'pipe', 'inherit'] })
seed.on('exit', code => process.exit(code ?? 1))
readline.createInterface({ input: seed.stdout }).once('line', line => {
  const { infoHash, tracker } = JSON.parse(line)
  const config = JSON.parse(fs.readFileSync(path.join(__dirname, 'config.template.json'), 'utf8'))
  Object.assign(config, { hash: infoHash, startupMode: mode, trackers: [tracker] })
  const target = path.join(dir, 'config.json')
  fs.writeFileSync(target, JSON.stringify(config, null, 2) + '\n')
  console.log(`-Daurora.local.reference=${target}`)
})
const stop = () => seed.kill('SIGTERM')
process.on('SIGINT', stop)
process.on('SIGTERM', stop)
if (fs.fstatSync(0).isFIFO()) { process.stdin.on('end', stop); process.stdin.resume() }
