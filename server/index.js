// Starts the app's Parse backend from config.json. The app's Parse Analytics events (the
// app-opened event and its own events) are kept in events.log, one JSON line each, for the
// dashboard's place.
const fs = require('fs');
const path = require('path');
const { ParseServer } = require('parse-server');
const config = require('./config.json');

function record(name, parameters) {
  const line = JSON.stringify({ name, dimensions: parameters.dimensions || {}, at: parameters.at });
  fs.appendFileSync(path.join(__dirname, 'events.log'), line + '\n');
  return Promise.resolve({});
}

ParseServer.startApp({
  ...config,
  analyticsAdapter: {
    appOpened: (parameters) => record('AppOpened', parameters),
    trackEvent: (name, parameters) => record(name, parameters),
  },
});
