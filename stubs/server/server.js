// Stands in for the CallOk app's backend, which cannot be had here: the HTTP API under the base URL and the
// Socket.IO events of the presence, chat and call sockets, with all state in memory.
//
// Settings (environment): PORT (default 3000; 0 takes a free port, printed as "listening on port N"),
// UPLOAD_DIR (uploaded files, default a new temporary folder), ICE_SERVERS (JSON array for /api/ice, default []),
// RING_TIMEOUT_MS (unanswered calls end as NO_ANSWER, default 45000), UPDATE_APK (an APK file: enables
// /app-updates/android/version.json), UPDATE_VERSION_CODE, UPDATE_VERSION_NAME, UPDATE_MANDATORY ("true"),
// UPDATE_SHA256 (overrides the computed sha256), UPDATE_APK_URL (overrides the apkUrl given).
'use strict';

const http = require('http');
const fs = require('fs');
const os = require('os');
const path = require('path');
const crypto = require('crypto');
const Busboy = require('busboy');
const { Server } = require('socket.io');

const UPLOAD_DIR = process.env.UPLOAD_DIR || fs.mkdtempSync(path.join(os.tmpdir(), 'callok-uploads-'));
fs.mkdirSync(UPLOAD_DIR, { recursive: true });
const RING_TIMEOUT_MS = Number(process.env.RING_TIMEOUT_MS || 45000);
const TERMINAL = new Set(['ENDED', 'REJECTED', 'CANCELED', 'NO_ANSWER', 'DISCONNECTED', 'CONSUMED']);

const users = new Map(); // userIdDisplay -> user
const tokens = new Map(); // token -> userIdDisplay
const contacts = new Map(); // userIdDisplay -> Set of userIdDisplay
const pushDevices = new Map(); // deviceId -> { userIdDisplay, fcmToken, appVersion }
const chats = new Map(); // chatId -> chat
const calls = new Map(); // callId -> call
const sockets = new Map(); // userIdDisplay -> Set of sockets
let nextUserNumber = 1000001;
let nextChatNumber = 1;
let nextMessageNumber = 1;
let nextSignalNumber = 1;

const now = () => new Date().toISOString();
const log = (...parts) => console.log(new Date().toISOString(), ...parts);

// ---------- users

function publicUser(user) {
  return {
    id: user.id,
    username: user.username,
    login: user.login,
    role: user.role,
    status: user.status,
    user_id_display: user.userIdDisplay,
    avatar_url: user.avatarUrl,
    about_me: user.aboutMe,
    created_at: user.createdAt,
    is_online: isOnline(user.userIdDisplay),
    last_platform_activity_at: user.lastActivityAt,
  };
}

function directoryUser(user, viewerId) {
  const result = publicUser(user);
  if (viewerId) {
    const manual = contactsOf(viewerId).has(user.userIdDisplay);
    const chat = findChat(viewerId, user.userIdDisplay);
    result.is_manual_contact = manual;
    result.has_private_chat = Boolean(chat);
    result.source = manual && chat ? 'both' : manual ? 'manual' : chat ? 'private_chat' : '';
    result.private_chat_id = chat ? chat.id : '';
  }
  return result;
}

function contactsOf(userIdDisplay) {
  if (!contacts.has(userIdDisplay)) contacts.set(userIdDisplay, new Set());
  return contacts.get(userIdDisplay);
}

function userFromToken(raw) {
  const token = String(raw || '').replace(/^Bearer\s+/i, '').trim();
  const id = tokens.get(token);
  return id ? users.get(id) : null;
}

// ---------- presence

function socketsOf(userIdDisplay, kind) {
  return [...(sockets.get(userIdDisplay) || [])].filter((s) => !kind || s.data[kind]);
}

function isOnline(userIdDisplay) {
  return socketsOf(userIdDisplay, 'presence').length > 0;
}

function onlineIds() {
  return [...users.keys()].filter(isOnline);
}

function emitTo(userIdDisplay, kind, event, payload) {
  socketsOf(userIdDisplay, kind).forEach((s) => s.emit(event, payload));
}

function broadcastPresence(userIdDisplay, online) {
  for (const other of users.keys()) {
    if (other !== userIdDisplay) emitTo(other, 'presence', online ? 'user online' : 'user offline', { user_id_display: userIdDisplay });
  }
}

// ---------- chats

function findChat(a, b) {
  for (const chat of chats.values()) {
    if ((chat.a === a && chat.b === b) || (chat.a === b && chat.b === a)) return chat;
  }
  return null;
}

function peerOf(chat, userIdDisplay) {
  return chat.a === userIdDisplay ? chat.b : chat.a;
}

function messageJson(message) {
  const sender = users.get(message.senderId);
  const json = {
    chatId: message.chatId,
    messageId: message.id,
    senderName: sender ? sender.username : '',
    sender_user_id_display: message.senderId,
    sender_avatar_url: sender ? sender.avatarUrl : '',
    content: message.content,
    audioUrl: message.audioUrl,
    imageUrl: message.imageUrl,
    type: message.type,
    sent_at: message.sentAt,
    timestamp: message.sentAt,
    readByPeerAt: message.readByPeerAt,
  };
  if (message.callMeta) json.call_meta = message.callMeta;
  return json;
}

function peerJson(user) {
  return user ? { id: user.id, username: user.username, user_id_display: user.userIdDisplay, avatar_url: user.avatarUrl } : null;
}

function chatJson(chat, viewerId) {
  const peer = users.get(peerOf(chat, viewerId));
  const last = chat.messages[chat.messages.length - 1];
  const json = {
    id: chat.id,
    name: peer ? peer.username : '',
    image_url: peer ? peer.avatarUrl : '',
    created_at: chat.createdAt,
    updated_at: chat.updatedAt,
    is_private: true,
    peer: peerJson(peer),
  };
  if (last) json.lastMessage = messageJson(last);
  return json;
}

function unreadChatIds(userIdDisplay) {
  return [...chats.values()]
    .filter((chat) => (chat.a === userIdDisplay || chat.b === userIdDisplay) &&
      chat.messages.some((m) => m.senderId !== userIdDisplay && !m.readByPeerAt))
    .map((chat) => chat.id);
}

function emitUnread(userIdDisplay, chatId, reason, messageId) {
  const ids = unreadChatIds(userIdDisplay);
  emitTo(userIdDisplay, null, 'private:unread-changed', { chatIds: ids, chatId, count: ids.length, reason, messageId: messageId || '' });
}

function ensureChat(a, b) {
  let chat = findChat(a, b);
  if (!chat) {
    const at = now();
    chat = { id: `c${String(nextChatNumber++).padStart(6, '0')}`, a, b, createdAt: at, updatedAt: at, messages: [] };
    chats.set(chat.id, chat);
    emitTo(b, null, 'chat:new', { chatId: chat.id });
  }
  return chat;
}

function addMessage(chat, senderId, fields) {
  const message = {
    id: `m${String(nextMessageNumber++).padStart(8, '0')}`,
    chatId: chat.id,
    senderId,
    content: String(fields.content || ''),
    type: String(fields.type || 'text'),
    imageUrl: String(fields.imageUrl || ''),
    audioUrl: String(fields.audioUrl || ''),
    sentAt: now(),
    readByPeerAt: '',
    callMeta: fields.callMeta || null,
  };
  chat.messages.push(message);
  chat.updatedAt = message.sentAt;
  const json = messageJson(message);
  [chat.a, chat.b].forEach((id) => emitTo(id, null, 'chat message', json));
  emitUnread(peerOf(chat, senderId), chat.id, 'message', message.id);
  return message;
}

// ---------- calls

function callerInfoOf(user) {
  return { username: user.username, name: user.username, user_id_display: user.userIdDisplay, avatar_url: user.avatarUrl };
}

function activeCallOf(userIdDisplay) {
  for (const call of calls.values()) {
    if (!TERMINAL.has(call.state) && (call.callerId === userIdDisplay || call.calleeId === userIdDisplay)) return call;
  }
  return null;
}

function roleOf(call, userIdDisplay) {
  return call.callerId === userIdDisplay ? 'caller' : 'callee';
}

function sessionJson(call, userIdDisplay) {
  const peerId = roleOf(call, userIdDisplay) === 'caller' ? call.calleeId : call.callerId;
  return {
    callId: call.id,
    callType: call.callType,
    peerId,
    role: roleOf(call, userIdDisplay),
    state: call.state,
    acceptedBySessionId: call.acceptedBySessionId,
    callerInfo: callerInfoOf(users.get(peerId)),
  };
}

function emitCallState(call) {
  for (const id of [call.callerId, call.calleeId]) emitTo(id, 'call', 'call2:state', sessionJson(call, id));
}

function setCallState(call, state, reason) {
  call.state = state;
  log('call', call.id, state);
  if (TERMINAL.has(state)) {
    clearTimeout(call.timer);
    for (const id of [call.callerId, call.calleeId]) {
      emitTo(id, 'call', 'call2:ended', { callId: call.id, reason });
      emitTo(id, 'presence', 'call2:ended', { callId: call.id, reason });
    }
  }
  emitCallState(call);
}

// ---------- HTTP helpers

function send(res, status, body, headers) {
  const data = typeof body === 'string' || Buffer.isBuffer(body) ? body : JSON.stringify(body);
  res.writeHead(status, Object.assign({ 'Content-Type': 'application/json; charset=utf-8' }, headers || {}));
  res.end(data);
}

function readJson(req) {
  return new Promise((resolve) => {
    let raw = '';
    req.on('data', (chunk) => { raw += chunk; });
    req.on('end', () => {
      try { resolve(raw ? JSON.parse(raw) : {}); } catch (e) { resolve({}); }
    });
  });
}

/** Saves the multipart part named `field` under UPLOAD_DIR and resolves to its public path, or null. */
function readUpload(req, field) {
  return new Promise((resolve) => {
    let saved = null;
    let parser;
    try {
      parser = Busboy({ headers: req.headers });
    } catch (e) {
      resolve(null);
      return;
    }
    parser.on('file', (name, stream, info) => {
      if (name !== field) { stream.resume(); return; }
      const ext = path.extname(info.filename || '').replace(/[^.a-z0-9]/gi, '') || '.bin';
      const fileName = `${field}-${crypto.randomBytes(8).toString('hex')}${ext}`;
      saved = { fileName, pending: new Promise((done) => stream.pipe(fs.createWriteStream(path.join(UPLOAD_DIR, fileName))).on('finish', done)) };
    });
    parser.on('close', async () => {
      if (!saved) { resolve(null); return; }
      await saved.pending;
      resolve(`/uploads/${saved.fileName}`);
    });
    req.pipe(parser);
  });
}

function serveFile(res, file, type) {
  fs.readFile(file, (err, data) => {
    if (err) send(res, 404, { error: 'Not found' });
    else send(res, 200, data, { 'Content-Type': type });
  });
}

const MIME = { '.jpg': 'image/jpeg', '.jpeg': 'image/jpeg', '.png': 'image/png', '.gif': 'image/gif', '.webp': 'image/webp', '.m4a': 'audio/mp4' };

function compareUsers(sort) {
  if (sort === 'new') return (a, b) => b.createdAt.localeCompare(a.createdAt) || a.userIdDisplay.localeCompare(b.userIdDisplay);
  if (sort === 'az') return (a, b) => a.username.toLowerCase().localeCompare(b.username.toLowerCase()) || a.userIdDisplay.localeCompare(b.userIdDisplay);
  return (a, b) => Number(isOnline(b.userIdDisplay)) - Number(isOnline(a.userIdDisplay)) ||
    a.username.toLowerCase().localeCompare(b.username.toLowerCase()) || a.userIdDisplay.localeCompare(b.userIdDisplay);
}

function updateInfo(baseUrl) {
  const apk = process.env.UPDATE_APK;
  if (!apk || !fs.existsSync(apk)) return null;
  const sha256 = process.env.UPDATE_SHA256 || crypto.createHash('sha256').update(fs.readFileSync(apk)).digest('hex');
  const versionName = process.env.UPDATE_VERSION_NAME || '1.0';
  return {
    versionCode: Number(process.env.UPDATE_VERSION_CODE || 1),
    versionName,
    apkUrl: process.env.UPDATE_APK_URL || `${baseUrl}/app-updates/android/${path.basename(apk)}`,
    titleEn: `CallOk ${versionName}`,
    titleRu: `CallOk ${versionName}`,
    messageEn: `Version ${versionName} is ready to install.`,
    messageRu: `Версия ${versionName} готова к установке.`,
    mandatory: process.env.UPDATE_MANDATORY === 'true',
    sha256,
  };
}

// ---------- HTTP routes

async function handle(req, res) {
  const url = new URL(req.url, `http://${req.headers.host}`);
  const parts = url.pathname.split('/').filter(Boolean).map(decodeURIComponent);
  const me = userFromToken(req.headers.authorization);
  const baseUrl = `http://${req.headers.host}`;
  const requireUser = () => {
    if (!me) send(res, 401, { error: 'Unauthorized' });
    return me;
  };

  if (req.method === 'GET' && parts[0] === 'uploads' && parts[1]) {
    return serveFile(res, path.join(UPLOAD_DIR, path.basename(parts[1])), MIME[path.extname(parts[1]).toLowerCase()] || 'application/octet-stream');
  }
  if (req.method === 'GET' && url.pathname === '/app-updates/android/version.json') {
    const info = updateInfo(baseUrl);
    return info ? send(res, 200, info) : send(res, 404, { error: 'No update' });
  }
  if (req.method === 'GET' && parts[0] === 'app-updates' && process.env.UPDATE_APK && parts[2] === path.basename(process.env.UPDATE_APK)) {
    return serveFile(res, process.env.UPDATE_APK, 'application/vnd.android.package-archive');
  }
  if (req.method === 'GET' && url.pathname === '/api/ice') {
    return send(res, 200, { iceServers: JSON.parse(process.env.ICE_SERVERS || '[]') });
  }

  if (req.method === 'POST' && url.pathname === '/api/register') {
    const body = await readJson(req);
    const login = String(body.login || '').trim();
    const password = String(body.password || '');
    if (!/^[a-zA-Z0-9]{3,}$/.test(login) || !password) return send(res, 400, { error: 'Login needs 3+ Latin letters or digits and a password' });
    if ([...users.values()].some((u) => u.login.toLowerCase() === login.toLowerCase())) return send(res, 409, { error: 'This login is taken' });
    const userIdDisplay = String(nextUserNumber++);
    const at = now();
    users.set(userIdDisplay, {
      id: users.size + 1, login, username: login, role: 'user', status: 'active', userIdDisplay,
      passwordHash: crypto.createHash('sha256').update(password).digest('hex'), avatarUrl: '', aboutMe: '', createdAt: at, lastActivityAt: at,
    });
    log('register', login, userIdDisplay);
    return send(res, 201, { message: 'Registration complete' });
  }
  if (req.method === 'POST' && url.pathname === '/api/login') {
    const body = await readJson(req);
    const identifier = String(body.identifier || '').trim().toLowerCase();
    const hash = crypto.createHash('sha256').update(String(body.password || '')).digest('hex');
    const user = [...users.values()].find((u) => (u.login.toLowerCase() === identifier || u.userIdDisplay === identifier) && u.passwordHash === hash);
    if (!user) return send(res, 401, { error: 'Wrong login or password' });
    const token = crypto.randomBytes(24).toString('hex');
    tokens.set(token, user.userIdDisplay);
    user.lastActivityAt = now();
    return send(res, 200, { token, user: publicUser(user) });
  }
  if (req.method === 'GET' && url.pathname === '/api/me') {
    if (!requireUser()) return;
    return send(res, 200, { user: publicUser(me) });
  }
  if (req.method === 'POST' && url.pathname === '/api/profile/update') {
    if (!requireUser()) return;
    const avatar = await readUpload(req, 'avatar');
    if (!avatar) return send(res, 400, { error: 'No avatar' });
    me.avatarUrl = avatar;
    return send(res, 200, { user: publicUser(me) });
  }
  if (req.method === 'GET' && url.pathname === '/api/users') {
    const offset = Math.max(0, Number(url.searchParams.get('offset') || 0));
    const limit = Math.max(1, Math.min(50, Number(url.searchParams.get('limit') || 30)));
    const search = (url.searchParams.get('search') || '').trim().toLowerCase();
    const list = [...users.values()]
      .filter((u) => !search || u.username.toLowerCase().includes(search) || u.login.toLowerCase().includes(search) || u.userIdDisplay.includes(search))
      .sort(compareUsers(url.searchParams.get('sort') || ''));
    return send(res, 200, list.slice(offset, offset + limit).map((u) => directoryUser(u, me && me.userIdDisplay)));
  }
  if (req.method === 'GET' && parts[0] === 'api' && parts[1] === 'users' && parts[2] && parts.length === 3) {
    const user = users.get(parts[2]);
    return user ? send(res, 200, directoryUser(user, me && me.userIdDisplay)) : send(res, 404, { error: 'User not found' });
  }
  if (req.method === 'GET' && parts[0] === 'api' && parts[1] === 'user' && parts[3] === 'trade-items') {
    const user = users.get(parts[2]);
    if (!user) return send(res, 404, { error: 'User not found' });
    return send(res, 200, { items: (user.tradeItems || []).slice(0, Number(url.searchParams.get('limit') || 6)) });
  }
  if (parts[0] === 'api' && parts[1] === 'contacts') {
    if (!requireUser()) return;
    const mine = contactsOf(me.userIdDisplay);
    if (req.method === 'GET' && parts.length === 2) {
      const ids = new Set(mine);
      for (const chat of chats.values()) if (chat.a === me.userIdDisplay || chat.b === me.userIdDisplay) ids.add(peerOf(chat, me.userIdDisplay));
      return send(res, 200, [...ids].filter((id) => users.has(id)).map((id) => directoryUser(users.get(id), me.userIdDisplay)));
    }
    if (req.method === 'POST' && parts.length === 2) {
      const target = String((await readJson(req)).userIdDisplay || '').trim();
      if (!users.has(target)) return send(res, 404, { error: 'User not found' });
      if (target === me.userIdDisplay) return send(res, 400, { error: 'You cannot add yourself' });
      mine.add(target);
      return send(res, 200, { message: 'Contact added' });
    }
    if (req.method === 'DELETE' && parts[2]) {
      mine.delete(parts[2]);
      return send(res, 200, { message: 'Contact removed' });
    }
  }
  if (req.method === 'POST' && url.pathname === '/api/android/push/register') {
    if (!requireUser()) return;
    const body = await readJson(req);
    const deviceId = String(body.deviceId || '').trim();
    if (!deviceId || !body.fcmToken) return send(res, 400, { error: 'deviceId and fcmToken are required' });
    pushDevices.set(deviceId, { userIdDisplay: me.userIdDisplay, fcmToken: String(body.fcmToken), appVersion: String(body.appVersion || '') });
    log('push register', `user=${me.userIdDisplay}`, `deviceId=${deviceId}`, `fcmToken=${body.fcmToken}`, `appVersion=${body.appVersion || ''}`);
    return send(res, 200, { ok: true });
  }
  if (req.method === 'POST' && url.pathname === '/api/android/push/unregister') {
    if (!requireUser()) return;
    const body = await readJson(req);
    for (const [deviceId, device] of pushDevices) {
      if (device.userIdDisplay === me.userIdDisplay && (deviceId === body.deviceId || device.fcmToken === body.fcmToken)) {
        pushDevices.delete(deviceId);
        log('push unregister', `user=${me.userIdDisplay}`, `deviceId=${deviceId}`);
      }
    }
    return send(res, 200, { ok: true });
  }

  // private chats
  if (parts[0] === 'api' && (parts[1] === 'private-chats' || parts[1] === 'chats')) {
    if (!requireUser()) return;
    const my = me.userIdDisplay;
    if (req.method === 'GET' && parts[1] === 'private-chats' && parts.length === 2) {
      const list = [...chats.values()].filter((c) => c.a === my || c.b === my)
        .sort((x, y) => y.updatedAt.localeCompare(x.updatedAt));
      return send(res, 200, list.map((c) => chatJson(c, my)));
    }
    if (req.method === 'GET' && parts[2] === 'unread') return send(res, 200, { chatIds: unreadChatIds(my) });
    if (req.method === 'POST' && parts[2] === 'ensure') {
      const target = String((await readJson(req)).targetUserIdDisplay || '').trim();
      if (!users.has(target) || target === my) return send(res, 404, { error: 'User not found' });
      return send(res, 200, chatJson(ensureChat(my, target), my));
    }
    const chat = chats.get(parts[2]);
    if (!chat || (chat.a !== my && chat.b !== my)) return send(res, 404, { error: 'Chat not found' });
    const action = parts[3] || '';
    if (req.method === 'GET' && !action) return send(res, 200, chatJson(chat, my));
    if (req.method === 'GET' && action === 'read-status') {
      const limit = Number(url.searchParams.get('limit') || 200);
      const statuses = chat.messages.filter((m) => m.senderId === my).slice(-limit)
        .map((m) => ({ messageId: m.id, readByPeerAt: m.readByPeerAt }));
      return send(res, 200, { statuses });
    }
    if (req.method === 'POST' && action === 'mark-read') {
      const readAt = now();
      const read = chat.messages.filter((m) => m.senderId !== my && !m.readByPeerAt);
      read.forEach((m) => { m.readByPeerAt = readAt; });
      if (read.length) {
        emitTo(peerOf(chat, my), null, 'private:messages-read', { chatId: chat.id, messageIds: read.map((m) => m.id), readerUserIdDisplay: my, readAt });
        emitUnread(my, chat.id, 'read');
      }
      return send(res, 200, { ok: true, count: read.length });
    }
    if (req.method === 'GET' && action === 'messages') {
      const limit = Math.max(1, Number(url.searchParams.get('limit') || 50));
      const before = url.searchParams.get('before');
      const after = url.searchParams.get('after');
      let list = chat.messages;
      if (url.searchParams.get('legacy') !== 'all') {
        if (after) {
          const index = list.findIndex((m) => m.id === after);
          list = list.slice(index + 1, index + 1 + limit);
        } else {
          if (before) list = list.slice(0, Math.max(0, list.findIndex((m) => m.id === before)));
          list = list.slice(-limit);
        }
      }
      return send(res, 200, list.map(messageJson));
    }
    if (req.method === 'POST' && (action === 'upload-image' || action === 'upload-audio')) {
      const field = action === 'upload-image' ? 'image' : 'audio';
      const stored = await readUpload(req, field);
      if (!stored) return send(res, 400, { error: `No ${field}` });
      return send(res, 200, field === 'image' ? { imageUrl: stored } : { audioUrl: stored });
    }
  }
  send(res, 404, { error: `No route ${req.method} ${url.pathname}` });
}

// ---------- sockets

const server = http.createServer((req, res) => {
  handle(req, res).catch((err) => {
    log('error', err);
    send(res, 500, { error: err.message });
  });
});
const io = new Server(server);

function attach(socket, user) {
  socket.data.user = user;
  if (!sockets.has(user.userIdDisplay)) sockets.set(user.userIdDisplay, new Set());
  sockets.get(user.userIdDisplay).add(socket);
}

io.on('connection', (socket) => {
  const handshakeUser = userFromToken((socket.handshake.auth || {}).token || socket.handshake.headers.authorization);
  if (handshakeUser) attach(socket, handshakeUser);
  const userId = () => socket.data.user && socket.data.user.userIdDisplay;

  socket.on('authenticate', (payload) => {
    const user = userFromToken(payload && payload.token);
    if (!user) {
      socket.emit('auth:state', { isAuthenticated: false });
      socket.emit('unauthorized', { message: 'Invalid token' });
      return;
    }
    attach(socket, user);
    socket.emit('authenticated', { user_id_display: user.userIdDisplay });
  });

  const markPresence = () => {
    if (!userId() || socket.data.presence) return;
    const wasOnline = isOnline(userId());
    socket.data.presence = true;
    if (!wasOnline) broadcastPresence(userId(), true);
  };
  socket.on('presence:get', () => {
    markPresence();
    socket.emit('presence:snapshot', { online: onlineIds() });
  });
  socket.on('presence:set-visible', (payload) => {
    markPresence();
    socket.data.visible = Boolean(payload && payload.visible);
  });

  socket.on('join chat', (chatId) => {
    const chat = chats.get(String(chatId));
    if (chat && (chat.a === userId() || chat.b === userId())) socket.join(`chat:${chat.id}`);
  });
  socket.on('leave chat', (chatId) => socket.leave(`chat:${chatId}`));
  socket.on('chat message', (payload) => {
    const chat = payload && chats.get(String(payload.chatId));
    if (!chat || (chat.a !== userId() && chat.b !== userId())) return;
    addMessage(chat, userId(), payload);
  });
  socket.on('delete message', (payload) => {
    const chat = payload && chats.get(String(payload.chatId));
    if (!chat || (chat.a !== userId() && chat.b !== userId())) return;
    const ids = new Set([...(payload.messageIds || []), payload.messageId].filter(Boolean).map(String));
    const removed = chat.messages.filter((m) => ids.has(m.id) && m.senderId === userId());
    chat.messages = chat.messages.filter((m) => !removed.includes(m));
    removed.forEach((m) => [chat.a, chat.b].forEach((id) => emitTo(id, null, 'message deleted', { chatId: chat.id, messageId: m.id })));
    if (removed.length) emitUnread(peerOf(chat, userId()), chat.id, 'deleted');
  });

  socket.on('call2:hello', (payload) => {
    socket.data.call = true;
    socket.data.sessionId = String((payload && payload.sessionId) || '');
  });
  socket.on('call2:create', (payload) => {
    const caller = socket.data.user;
    const target = String((payload && payload.targetUserId) || '').trim();
    if (!caller) return socket.emit('call2:error', { code: 'NOT_AUTHENTICATED', message: 'Not authenticated', details: { targetUserId: target } });
    if (!users.has(target) || target === caller.userIdDisplay) {
      return socket.emit('call2:error', { code: 'NOT_FOUND', message: 'User not found', details: { targetUserId: target } });
    }
    if (!isOnline(target)) return socket.emit('call2:no-answer', { targetUserId: target, reason: 'offline' });
    if (activeCallOf(target) || activeCallOf(caller.userIdDisplay)) return socket.emit('call2:busy', { targetUserId: target });
    const call = {
      id: `call-${crypto.randomBytes(6).toString('hex')}`, callType: String(payload.callType || 'audio'),
      callerId: caller.userIdDisplay, calleeId: target, callerSessionId: String(payload.sessionId || ''),
      acceptedBySessionId: '', state: 'RINGING', signals: [],
    };
    calls.set(call.id, call);
    call.timer = setTimeout(() => { if (call.state === 'RINGING') setCallState(call, 'NO_ANSWER', 'no_answer'); }, RING_TIMEOUT_MS);
    log('call', call.id, caller.userIdDisplay, '->', target);
    socket.emit('call2:outgoing', { callId: call.id, targetUserId: target, callType: call.callType });
    emitTo(target, 'presence', 'call2:ring', {
      callId: call.id, callType: call.callType, callerId: caller.userIdDisplay, callerInfo: callerInfoOf(caller),
    });
  });
  const callFor = (payload) => {
    const call = payload && calls.get(String(payload.callId));
    return call && (call.callerId === userId() || call.calleeId === userId()) ? call : null;
  };
  socket.on('call2:resync', (payload) => {
    const call = callFor(payload);
    if (!call) return socket.emit('call2:resync:result', { consumed: false, session: null, peerInfo: null, pendingSignals: [] });
    const sessionId = String(payload.sessionId || socket.data.sessionId || '');
    const me = userId();
    const consumed = roleOf(call, me) === 'callee' && Boolean(call.acceptedBySessionId) && call.acceptedBySessionId !== sessionId;
    const pending = call.signals.filter((s) => s.from !== me && !s.deliveredTo.has(sessionId));
    pending.forEach((s) => s.deliveredTo.add(sessionId));
    const session = sessionJson(call, me);
    socket.emit('call2:resync:result', {
      consumed,
      session,
      peerInfo: session.callerInfo,
      pendingSignals: pending.map((s) => ({ signalId: s.id, type: s.type, payload: s.payload })),
    });
  });
  socket.on('call2:accept', (payload) => {
    const call = callFor(payload);
    if (!call || roleOf(call, userId()) !== 'callee') return socket.emit('call2:error', { callId: payload && payload.callId, code: 'NOT_FOUND', message: 'Call not found' });
    if (call.state !== 'RINGING') {
      if (call.acceptedBySessionId && call.acceptedBySessionId !== payload.sessionId) {
        socket.emit('call2:error', { callId: call.id, code: 'ALREADY_ACCEPTED', message: 'Already accepted' });
      } else {
        emitCallState(call);
      }
      return;
    }
    call.acceptedBySessionId = String(payload.sessionId || socket.data.sessionId || '');
    clearTimeout(call.timer);
    setCallState(call, 'ACCEPTED');
  });
  socket.on('call2:signal', (payload) => {
    const call = callFor(payload);
    if (!call || TERMINAL.has(call.state)) return;
    const me = userId();
    const signal = { id: `s${nextSignalNumber++}`, from: me, type: String(payload.type || ''), payload: payload.payload || {}, deliveredTo: new Set() };
    call.signals.push(signal);
    const other = me === call.callerId ? call.calleeId : call.callerId;
    socketsOf(other, 'call').forEach((s) => {
      signal.deliveredTo.add(s.data.sessionId);
      s.emit('call2:signal', { callId: call.id, signalId: signal.id, commandId: payload.commandId, type: signal.type, payload: signal.payload });
    });
    if (signal.type === 'answer' && call.state !== 'ACTIVE') setCallState(call, 'ACTIVE');
  });
  const finish = (payload, reject) => {
    const call = callFor(payload);
    if (!call) return;
    if (TERMINAL.has(call.state)) {
      socket.emit('call2:ended', { callId: call.id, reason: call.state.toLowerCase() });
      socket.emit('call2:state', sessionJson(call, userId()));
      return;
    }
    const ringing = call.state === 'RINGING';
    if (ringing && (reject || roleOf(call, userId()) === 'callee')) setCallState(call, 'REJECTED', 'rejected');
    else if (ringing) setCallState(call, 'CANCELED', 'canceled');
    else setCallState(call, 'ENDED', String((payload && payload.reason) || 'ended'));
  };
  socket.on('call2:end', (payload) => finish(payload, false));
  socket.on('call2:reject', (payload) => finish(payload, true));

  socket.on('disconnect', () => {
    const id = userId();
    if (!id) return;
    const set = sockets.get(id);
    if (set) set.delete(socket);
    if (socket.data.presence && !isOnline(id)) {
      const user = users.get(id);
      if (user) user.lastActivityAt = now();
      broadcastPresence(id, false);
    }
  });
});

server.listen(Number(process.env.PORT === undefined ? 3000 : process.env.PORT), '127.0.0.1', () => {
  console.log(`listening on port ${server.address().port}`);
  console.log(`uploads in ${UPLOAD_DIR}`);
});
