// The bundled KostyKast page: the offline clip and a Stalker portal's channels, with search, voice
// search and a player. Each Android bridge (window.KostyKast*) is optional; without it its control
// stays hidden. Portal requests go to /portal/ on this origin, which the app sends to the portal.
'use strict';
(function () {
  var $ = function (selector) { return document.querySelector(selector); };
  var search = $('#search'), list = $('#list'), message = $('#message');
  var player = $('#player'), video = $('.player-surface');
  var settings = $('.portal-connection'), portalUrl = $('#portal-url'), portalMac = $('#portal-mac');
  var offline = [{ name: 'Offline clip', src: 'offline.mp4' }];
  var channels = [], shown = [], current = -1, token = '', voiceRequest = 0;

  function say(text) { message.textContent = text || ''; }

  function render() {
    var query = search.value.trim().toLowerCase();
    shown = offline.concat(channels).filter(function (item) {
      return item.name.toLowerCase().indexOf(query) >= 0;
    });
    list.textContent = '';
    shown.forEach(function (item, index) {
      var button = document.createElement('button');
      button.textContent = item.name;
      button.addEventListener('click', function () { play(index); });
      list.appendChild(document.createElement('li')).appendChild(button);
    });
    if (!shown.length) say('Nothing matches “' + search.value.trim() + '”.');
  }

  // One portal API call; the answer's "js" part, or an error with a message for the user.
  function portal(query) {
    return fetch('/portal/load.php?' + query + '&JsHttpRequest=1-xml',
      { headers: token ? { Authorization: 'Bearer ' + token } : {} })
      .then(function (response) {
        if (response.status === 502) throw new Error('Could not reach the portal. Check the Portal URL.');
        if (!response.ok) throw new Error('The portal refused the request (HTTP ' + response.status + ').');
        return response.json();
      })
      .then(function (body) {
        if (!body || !body.js) throw new Error('The portal sent an answer this app cannot read.');
        return body.js;
      });
  }

  function loadChannels() {
    token = '';
    say('Connecting to the portal…');
    portal('type=stb&action=handshake&token=').then(function (js) {
      token = js.token;
      return portal('type=itv&action=get_all_channels');
    }).then(function (js) {
      channels = (js.data || []).map(function (c) { return { name: String(c.name), cmd: c.cmd }; });
      say(channels.length ? '' : 'The portal has no channels.');
      render();
    }).catch(function (error) { say(error.message); });
  }

  function play(index) {
    var item = shown[index];
    if (!item) return;
    current = index;
    if (!item.cmd) return open(item.name, item.src);
    portal('type=itv&action=create_link&cmd=' + encodeURIComponent(item.cmd)).then(function (js) {
      // The link's last word is the stream URL ("ffmpeg http://…").
      var url = String(js.cmd || '').trim().split(/\s+/).pop();
      open(item.name, '/portal/play?url=' + encodeURIComponent(url));
    }).catch(function (error) { say(error.message); });
  }

  function open(name, src) {
    $('#player-title').textContent = name;
    video.src = src;
    if (!player.open) {
      player.showModal();
      if (window.KostyKastDisplay) KostyKastDisplay.setLandscape(true);
    }
    video.focus();
    video.play().catch(function () {});
  }

  player.addEventListener('close', function () {
    video.pause();
    video.removeAttribute('src');
    video.load();
    if (window.KostyKastDisplay) KostyKastDisplay.setLandscape(false);
  });
  $('#player-close').addEventListener('click', function () { player.close(); });

  // Remote keys that the app sends to the player.
  video.addEventListener('keydown', function (event) {
    switch (event.key) {
      case 'MediaPlayPause': if (video.paused) video.play(); else video.pause(); break;
      case 'MediaPlay': video.play(); break;
      case 'MediaPause': video.pause(); break;
      case 'MediaFastForward': video.currentTime += 10; break;
      case 'MediaRewind': video.currentTime = Math.max(0, video.currentTime - 10); break;
      case 'ChannelUp': play((current + 1) % shown.length); break;
      case 'ChannelDown': play((current - 1 + shown.length) % shown.length); break;
      case 'Guide': player.close(); break;
      default: return;
    }
    event.preventDefault();
  });

  function hideKeyboard() { if (window.KostyKastKeyboard) KostyKastKeyboard.hide(); }

  document.addEventListener('click', function (event) {
    if (event.target.matches('input') && window.KostyKastKeyboard) KostyKastKeyboard.show();
  });
  search.addEventListener('keydown', function (event) {
    if (event.key !== 'Enter') return;
    event.preventDefault();
    say('');
    render();
    hideKeyboard();
  });
  window.addEventListener('kostykast-ime-hidden', render);

  function connect() {
    var problem = KostyKastPortal.connect(portalUrl.value, portalMac.value);
    $('#portal-message').textContent = problem;
    if (problem) return;
    settings.close();
    loadChannels();
  }
  [portalUrl, portalMac].forEach(function (input) {
    input.addEventListener('keydown', function (event) {
      if (event.key !== 'Enter') return;
      event.preventDefault();
      hideKeyboard();
      connect();
    });
  });
  $('#portal-connect').addEventListener('click', connect);
  $('#portal-close').addEventListener('click', function () { settings.close(); });

  if (window.KostyKastPortal) {
    $('#portal-settings').hidden = false;
    $('#portal-settings').addEventListener('click', function () {
      var saved = JSON.parse(KostyKastPortal.connection());
      portalUrl.value = saved.url;
      portalMac.value = saved.mac;
      $('#portal-message').textContent = '';
      settings.showModal();
    });
    if (JSON.parse(KostyKastPortal.connection()).url) loadChannels();
  }

  if (window.KostyKastVoice) {
    $('#voice').hidden = false;
    $('#voice').addEventListener('click', function () {
      voiceRequest += 1;
      say('Starting voice search…');
      KostyKastVoice.start(voiceRequest);
    });
  }
  window.addEventListener('kostykast-voice-ready', function (event) {
    if (event.detail === voiceRequest) say('Listening… say what to search for.');
  });
  window.addEventListener('kostykast-voice-result', function (event) {
    var detail = event.detail;
    if (!detail || detail.request !== voiceRequest) return;
    say(detail.error);
    if (!detail.text) return;
    search.value = detail.text;
    render();
  });

  // The app's back key: the topmost open dialog closes; with none open the app decides.
  window.quavovoBack = function () {
    var open = document.querySelectorAll('dialog[open]');
    if (!open.length) return false;
    open[open.length - 1].close();
    return true;
  };
  document.addEventListener('kostykast-background', function () { video.pause(); });

  render();
}());
