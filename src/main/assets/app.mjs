// Wires the page to the vault and to the Android bridge QuatavoAndroid.
import * as vault from './vault.mjs';

const IDLE_MS = 5 * 60 * 1000;
const $ = id => document.getElementById(id);
const android = window.QuatavoAndroid;
let lastUse = Date.now();

function info(message) { $('info').textContent = message; }

function show() {
  const open = vault.isOpen();
  $('gate').hidden = open;
  $('vault').hidden = !open;
  $('finger').hidden = open || !android.hasBiometric();
  const list = $('entries');
  list.replaceChildren();
  for (const entry of vault.list()) {
    const item = document.createElement('li');
    item.textContent = `${entry.name} · ${entry.login} · ••••••`;
    const copy = document.createElement('button');
    copy.type = 'button';
    copy.textContent = 'Kopírovať heslo';
    copy.addEventListener('click', () => { android.copy(entry.password); info('Heslo skopírované.'); });
    item.append(' ', copy);
    list.append(item);
  }
}

async function unlock(password) {
  try {
    await vault.unlock(password);
    lastUse = Date.now();
    info('');
  } catch {
    info('Nesprávne hlavné heslo.');
  }
  show();
}

function lock() {
  vault.lock();
  $('password').value = '';
  show();
}

window.quatavoInfo = info;
window.quatavoUnlock = unlock;
window.quatavoLock = lock;
window.quatavoCheckIdle = () => {
  if (vault.isOpen() && Date.now() - lastUse > IDLE_MS) lock();
};

for (const type of ['pointerdown', 'keydown']) {
  document.addEventListener(type, () => { window.quatavoCheckIdle(); lastUse = Date.now(); }, true);
}

$('gate').addEventListener('submit', event => {
  event.preventDefault();
  unlock($('password').value);
});
$('finger').addEventListener('click', () => android.unlockBiometric());
$('lock').addEventListener('click', lock);

$('add').addEventListener('submit', async event => {
  event.preventDefault();
  const form = event.target;
  await vault.add({ name: form.name.value, login: form.login.value, password: form.password.value });
  form.reset();
  show();
});

$('import').addEventListener('change', event => {
  const file = event.target.files[0];
  if (!file) return;
  const reader = new FileReader();
  reader.onload = async () => {
    const base64 = String(reader.result).split(',')[1] ?? '';
    const result = JSON.parse(android.readWorkbook(file.name, base64));
    event.target.value = '';
    if (result.error) { info(result.error); return; }
    const rows = result.rows.filter(row => row[0]);
    await vault.add(...rows.map(row => ({ name: row[0], login: row[1] ?? '', password: row[2] ?? '' })));
    info(`Importované položky: ${rows.length}.`);
    show();
  };
  reader.readAsDataURL(file);
});

$('backup').addEventListener('click', () => android.saveBackup('heslovnik.json', vault.backup()));

$('enroll').addEventListener('submit', async event => {
  event.preventDefault();
  const password = $('enroll-password').value;
  $('enroll-password').value = '';
  try {
    await vault.unlock(password);
  } catch {
    info('Nesprávne hlavné heslo.');
    return;
  }
  android.enrollBiometric(password);
});
$('forget').addEventListener('click', () => {
  android.forgetBiometric();
  info('Odomykanie odtlačkom je vypnuté.');
});

show();
