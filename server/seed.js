// Seeds the Parse server once with sample packs made from the placeholder gifs in seed/:
// "Mogees" (fetched by the splash and the keyboard) and "Mogee" (listed by the store).
// The database may outlive the files kept on disk (a new checkout has no server/files):
// then the seeded rows are removed and the packs are seeded again.
const fs = require('fs');
const path = require('path');
const config = require('./config.json');

const headers = { 'X-Parse-Application-Id': config.appId, 'X-Parse-Master-Key': config.masterKey };

const classes = {
  Mogees: [
    { name: 'Animals', OS: 'android', mogeeBundle: 'animals.zip' },
    { name: 'Food', OS: 'android', mogeeBundle: 'food.zip' },
    { name: 'Sports', OS: 'ios', mogeeBundle: 'sports.zip' },
  ],
  Mogee: [
    { name: 'Space Pack', bundleName: 'spacepack', os: 'android', icon: 'spacepack.png', bundle: 'spacepack.zip' },
    { name: 'Ocean Pack', bundleName: 'oceanpack', os: 'android', icon: 'oceanpack.png', bundle: 'oceanpack.zip' },
  ],
};

async function request(method, url, body, contentType) {
  const response = await fetch(config.serverURL + url, {
    method, body, headers: { ...headers, 'Content-Type': contentType || 'application/json' },
  });
  if (!response.ok) {
    throw new Error(method + ' ' + url + ': ' + response.status + ' ' + await response.text());
  }
  return response.json();
}

async function main() {
  const seeded = (await request('GET', '/classes/Mogees?limit=1')).results[0];
  if (seeded && (await fetch(seeded.mogeeBundle.url)).ok) {
    return;
  }
  for (const className of Object.keys(classes)) {
    for (const object of (await request('GET', '/classes/' + className + '?limit=100')).results) {
      await request('DELETE', '/classes/' + className + '/' + object.objectId);
    }
  }
  for (const [className, objects] of Object.entries(classes)) {
    for (const object of objects) {
      const fields = { ...object };
      for (const [key, value] of Object.entries(object)) {
        if (/\.(zip|png)$/.test(value)) {
          const file = await request('POST', '/files/' + value, fs.readFileSync(path.join(__dirname, 'seed', value)),
            value.endsWith('.zip') ? 'application/zip' : 'image/png');
          fields[key] = { __type: 'File', name: file.name };
        }
      }
      await request('POST', '/classes/' + className, JSON.stringify(fields));
    }
  }
  console.log('seeded the sample packs');
}

main().catch((error) => {
  console.error(error.message);
  process.exit(1);
});
