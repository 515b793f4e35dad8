// The local web page's script: logs in, keeps the token for this tab and calls the device API.
'use strict';

var token = sessionStorage.getItem('token') || '';
var PAGES = ['status', 'media', 'playlists', 'player', 'settings', 'server'];

function $(id) { return document.getElementById(id); }

/** Sets an element's handler where this page has the element (the file manager has only some). */
function bind(id, event, handler) {
    if ($(id)) $(id)[event] = handler;
}

/** Calls the API with the token as a Bearer header; resolves to the JSON reply plus its HTTP status. */
function api(method, path, body) {
    var opt = { method: method, headers: {} };
    if (token) opt.headers['Authorization'] = 'Bearer ' + token;
    if (body instanceof FormData) {
        opt.body = body;
    } else if (body) {
        opt.headers['Content-Type'] = 'application/json';
        opt.body = JSON.stringify(body);
    }
    return fetch(path, opt).then(function (r) {
        return r.text().then(function (text) {
            var j;
            try { j = JSON.parse(text); } catch (e) { j = { code: r.status, message: text }; }
            j.status = r.status;
            if (r.status === 401 && path.indexOf('/auth/') < 0) logout('Session expired: log in again.');
            return j;
        });
    });
}

/** Why a call failed, or '' when it succeeded. */
function problem(j) {
    if (j.status === 403) return 'Refused (403): the device licence is not valid, so the player API is closed.';
    if (j.status === 423) return 'Refused (423): the device is powered off (' + j.message + ').';
    return j.code !== 0 ? 'Error ' + j.status + ': ' + (j.message || '') : '';
}

/** Writes a reply's outcome to a message line; true when the call succeeded. */
function report(id, j, okText) {
    $(id).textContent = problem(j) || okText || '';
    return j.code === 0;
}

function esc(s) {
    return String(s == null ? '' : s).replace(/[&<>"]/g, function (c) {
        return { '&': '&amp;', '<': '&lt;', '>': '&gt;', '"': '&quot;' }[c];
    });
}

function rows(table, head, list, cells) {
    $(table).innerHTML = '<tr>' + head.map(function (h) { return '<th>' + h + '</th>'; }).join('') + '</tr>'
        + list.map(function (x) { return '<tr>' + cells(x).map(function (c) { return '<td>' + c + '</td>'; }).join('') + '</tr>'; }).join('');
}

var loaders = {
    status: function () {
        api('GET', '/api/signage/overview').then(function (j) {
            if (!report('status-msg', j)) return;
            var d = j.data, dev = d.device || {}, t = d.terminal || {}, rt = d.runtime || {};
            var list = [['Device', dev.deviceName || dev.deviceModel], ['IP', dev.deviceIp], ['Time', dev.deviceTime],
                ['Licence', dev.authorized ? 'valid' : 'not valid'], ['Player', rt.state + ' ' + (rt.fileName || '')],
                ['Power', rt.powerState], ['Server', t.connectionState + ' / ' + t.centralEnrollmentState],
                ['Program', t.activeProgramId || '-'], ['Playback', t.playbackState]];
            rows('status-table', ['', ''], list, function (x) { return [esc(x[0]), esc(x[1])]; });
        });
        api('GET', '/api/status/runtime').then(function (j) {
            if (report('runtime-msg', j)) $('runtime').textContent = JSON.stringify(j.data, null, 2);
        });
    },
    media: function () {
        api('GET', '/api/media/files?path=ykdplay').then(function (j) {
            if (!report('media-msg', j)) return;
            rows('media-table', ['Name', 'Type', 'Size', 'Enabled', ''], j.data.files, function (f) {
                return [esc(f.name), esc(f.type), Math.round(f.sizeBytes / 1024) + ' KB', f.enabled ? 'yes' : 'no',
                    '<button data-rename-file="' + esc(f.id) + '" data-name="' + esc(f.name) + '">Rename</button>'
                    + '<button data-enable-file="' + esc(f.id) + '" data-enable="' + !f.enabled + '">'
                    + (f.enabled ? 'Disable' : 'Enable') + '</button>'
                    + '<button data-delete-file="' + esc(f.id) + '">Delete</button>'];
            });
        });
    },
    playlists: function () {
        api('GET', '/api/playlists').then(function (j) {
            if (!report('playlists-msg', j)) return;
            rows('playlists-table', ['#', 'Name', 'Items', 'Selected', ''], j.data.playlists, function (p) {
                return [p.index, esc(p.name), p.itemCount, p.selected ? 'yes' : '',
                    '<button data-select-playlist="' + p.index + '">Play</button>'
                    + '<button data-delete-playlist="' + esc(p.id) + '">Delete</button>'];
            });
        });
    },
    player: function () {},
    settings: function () {
        [['/api/settings/system', 'settings-system'], ['/api/settings/play-control', 'settings-play'],
            ['/api/signage/playback', 'settings-signage']].forEach(function (s) {
            api('GET', s[0]).then(function (j) {
                $(s[1]).textContent = problem(j) || JSON.stringify(j.data, null, 2);
            });
        });
    },
    server: function () {
        api('GET', '/api/signage/server').then(function (j) {
            if (!report('server-msg', j)) return;
            $('server-url').value = j.data.serverUrl || '';
            $('server-config').textContent = JSON.stringify(j.data, null, 2);
        });
    }
};

/** The sections that this page has; on /page/NAME only that one. */
function shown() {
    var page = location.pathname.split('/').pop();
    var here = PAGES.filter(function (p) { return $(p); });
    return here.indexOf(page) >= 0 ? [page] : here;
}

function showMain() {
    $('login').classList.add('hidden');
    $('nav').classList.remove('hidden');
    $('logout').classList.remove('hidden');
    shown().forEach(function (p) { $(p).classList.remove('hidden'); loaders[p](); });
}

function logout(text) {
    token = '';
    sessionStorage.removeItem('token');
    document.querySelectorAll('.page').forEach(function (s) { s.classList.add('hidden'); });
    $('nav').classList.add('hidden');
    $('logout').classList.add('hidden');
    $('login').classList.remove('hidden');
    $('login-msg').textContent = text || '';
}

/** The player login checks the device licence first; where it refuses, the signage login is used. */
bind('login-form', 'onsubmit', function (ev) {
    ev.preventDefault();
    var user = $('user').value, pass = $('pass').value;
    api('POST', '/api/auth/login', { user_name: user, password: pass }).then(function (j) {
        if (j.status !== 403) return j;
        return api('POST', '/api/signage/auth/login', { username: user, password: pass });
    }).then(function (j) {
        if (!report('login-msg', j)) return;
        token = j.data.token;
        sessionStorage.setItem('token', token);
        showMain();
    });
});

bind('logout', 'onclick', function () { logout(''); });

bind('upload-form', 'onsubmit', function (ev) {
    ev.preventDefault();
    var files = $('upload-file').files, done = 0;
    for (var i = 0; i < files.length; i++) {
        var form = new FormData();
        form.append('path', 'ykdplay');
        form.append('file', files[i], files[i].name);
        $('media-msg').textContent = 'Uploading...';
        api('POST', '/api/media/files', form).then(function (j) {
            report('media-msg', j, 'Uploaded.');
            if (++done === files.length) loaders.media();
        });
    }
});

bind('playlist-form', 'onsubmit', function (ev) {
    ev.preventDefault();
    api('POST', '/api/playlists', { name: $('playlist-name').value || 'playlist' }).then(function (j) {
        if (report('playlists-msg', j, 'Created.')) loaders.playlists();
    });
});

bind('volume-form', 'onsubmit', function (ev) {
    ev.preventDefault();
    api('POST', '/api/player/set_volume', { volume: $('volume').value }).then(function (j) {
        report('player-msg', j, 'Volume set.');
    });
});

bind('password-form', 'onsubmit', function (ev) {
    ev.preventDefault();
    api('POST', '/api/signage/auth/password', { currentPassword: $('pw-current').value, newPassword: $('pw-new').value })
        .then(function (j) { report('settings-msg', j, 'Password changed.'); });
});

bind('server-test', 'onclick', function () {
    $('server-msg').textContent = 'Testing...';
    api('POST', '/api/signage/server/test', { serverUrl: $('server-url').value }).then(function (j) {
        if (report('server-msg', j, 'Reachable.')) $('server-config').textContent = JSON.stringify(j.data, null, 2);
    });
});

bind('server-form', 'onsubmit', function (ev) {
    ev.preventDefault();
    $('server-msg').textContent = 'Saving...';
    api('POST', '/api/signage/server', { serverUrl: $('server-url').value }).then(function (j) {
        if (report('server-msg', j, 'Saved.')) loaders.server();
    });
});

/** Buttons inside tables and the player bar, by their data attributes. */
document.addEventListener('click', function (ev) {
    var b = ev.target.dataset || {};
    if (b.load) loaders[b.load]();
    if (b.player) {
        api('POST', '/api/player/' + b.player).then(function (j) { report('player-msg', j, b.player + ': done.'); });
    }
    if (b.renameFile) {
        var name = prompt('New name', b.name);
        if (name) {
            api('POST', '/api/media/files/' + encodeURIComponent(b.renameFile) + '/rename', { newName: name }).then(function (j) {
                if (report('media-msg', j, 'Renamed.')) loaders.media();
            });
        }
    }
    if (b.enableFile) {
        api('POST', '/api/media/files/' + encodeURIComponent(b.enableFile) + '/enabled', { enabled: b.enable === 'true' })
            .then(function (j) { if (report('media-msg', j, 'Saved.')) loaders.media(); });
    }
    if (b.deleteFile && confirm('Delete this file?')) {
        api('POST', '/api/media/files/' + encodeURIComponent(b.deleteFile) + '/delete').then(function (j) {
            if (report('media-msg', j, 'Deleted.')) loaders.media();
        });
    }
    if (b.selectPlaylist) {
        api('POST', '/api/playlists/select', { playlist_index: b.selectPlaylist }).then(function (j) {
            report('playlists-msg', j, 'Selected.');
        });
    }
    if (b.deletePlaylist && confirm('Delete this playlist?')) {
        api('POST', '/api/playlists/' + encodeURIComponent(b.deletePlaylist) + '/delete').then(function (j) {
            if (report('playlists-msg', j, 'Deleted.')) loaders.playlists();
        });
    }
});

if (token) showMain();
