// The vault: entries kept in localStorage, encrypted with AES-GCM under a key derived from the
// master password with PBKDF2. The stored text is also the backup.
const STORE = 'heslovnik-vault';
const ITERATIONS = 310000;
let key = null;
let salt = null;
let entries = [];

function toBase64(bytes) {
  let text = '';
  for (let i = 0; i < bytes.length; i++) text += String.fromCharCode(bytes[i]);
  return btoa(text);
}
function fromBase64(text) {
  return Uint8Array.from(atob(text), c => c.charCodeAt(0));
}
async function derive(password, saltBytes) {
  const material = await crypto.subtle.importKey('raw', new TextEncoder().encode(password),
    'PBKDF2', false, ['deriveKey']);
  return crypto.subtle.deriveKey({ name: 'PBKDF2', hash: 'SHA-256', salt: saltBytes, iterations: ITERATIONS },
    material, { name: 'AES-GCM', length: 256 }, false, ['encrypt', 'decrypt']);
}

// Opens the vault; with none stored, creates an empty one under this password. A wrong password
// fails to decrypt and throws.
export async function unlock(password) {
  const stored = localStorage.getItem(STORE);
  if (!stored) {
    salt = crypto.getRandomValues(new Uint8Array(16));
    key = await derive(password, salt);
    entries = [];
    await save();
    return;
  }
  const box = JSON.parse(stored);
  const boxSalt = fromBase64(box.salt);
  const boxKey = await derive(password, boxSalt);
  const plain = await crypto.subtle.decrypt({ name: 'AES-GCM', iv: fromBase64(box.iv) }, boxKey, fromBase64(box.data));
  entries = JSON.parse(new TextDecoder().decode(plain));
  salt = boxSalt;
  key = boxKey;
}

async function save() {
  const iv = crypto.getRandomValues(new Uint8Array(12));
  const data = await crypto.subtle.encrypt({ name: 'AES-GCM', iv }, key, new TextEncoder().encode(JSON.stringify(entries)));
  localStorage.setItem(STORE, JSON.stringify({ salt: toBase64(salt), iv: toBase64(iv), data: toBase64(new Uint8Array(data)) }));
}

export async function add(...items) {
  entries.push(...items);
  await save();
}

export function list() { return entries; }
export function isOpen() { return key !== null; }

// Forgets the key and the decrypted entries.
export function lock() {
  key = null;
  entries = [];
}

export function backup() { return localStorage.getItem(STORE); }
