// Stand-in for the maker's signaling backend: a small SocketCluster server (socketcluster-server,
// protocol 1) on 127.0.0.1:8000, path /socketcluster/. A "msg" event whose cmd is CHECK_IN is
// answered with CHECK_IN_REC and the session all checked-in users share; each publish on that
// session channel is forwarded to "<session>_<id>" of every other checked-in user (id = sdid.id).
// PORT in the environment picks another port.
const http = require('http');
const crypto = require('crypto');
const socketClusterServer = require('socketcluster-server');

const port = Number(process.env.PORT) || 8000;
const session = 'session' + crypto.randomBytes(4).toString('hex');
const checkedIn = new Map(); // socket id -> user id

const httpServer = http.createServer();
const agServer = socketClusterServer.attach(httpServer, {protocolVersion: 1, path: '/socketcluster/'});

agServer.setMiddleware(agServer.MIDDLEWARE_INBOUND, async (middlewareStream) => {
  for await (const action of middlewareStream) {
    if (action.type === action.PUBLISH_IN && action.channel === session) {
      const sender = checkedIn.get(action.socket.id);
      for (const [socketId, id] of checkedIn) {
        if (socketId !== action.socket.id && id !== sender) {
          agServer.exchange.transmitPublish(session + '_' + id, action.data);
        }
      }
    }
    action.allow();
  }
});

(async () => {
  for await (const {socket} of agServer.listener('connection')) {
    (async () => {
      for await (const data of socket.receiver('msg')) {
        let cmd;
        try {
          cmd = JSON.parse(data);
        } catch (e) {
          continue;
        }
        if (cmd.cmd === 'CHECK_IN' && cmd.sdid && cmd.sdid.id) {
          checkedIn.set(socket.id, String(cmd.sdid.id));
          socket.transmit('msg', JSON.stringify({cmd: 'CHECK_IN_REC', session: session, seq: cmd.seq}));
        }
      }
    })();
    (async () => {
      for await (const event of socket.listener('close')) {
        checkedIn.delete(socket.id);
      }
    })();
  }
})();

httpServer.listen(port, '127.0.0.1', () => console.log('signaling stand-in on 127.0.0.1:' + port));
