#!/usr/bin/env python3
"""Stand-in for the cloud behind the gateway, on localhost:8091 (or the port given as argument).

- GET /cloud/doctoruser/auth/token?token=...: sign-in stand-in; answers the holder listed for the
  token in stubs/tokens.txt as {"name":..,"accountNo":..}, or 401.
- POST /cloud/sysinfocloud/operationlog/insertOperationLog: prints the operation-log record and keeps
  it; GET on that path answers the records kept.
- Any other path: answers what it received, as the routed backend.
"""
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

TOKENS = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'tokens.txt')
LOG_PATH = '/cloud/sysinfocloud/operationlog/insertOperationLog'
records = []


class Handler(BaseHTTPRequestHandler):

    def answer(self, status, text, content_type='application/json'):
        data = text.encode()
        self.send_response(status)
        self.send_header('Content-Type', content_type + ';charset=UTF-8')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def holder(self, token):
        with open(TOKENS) as f:
            for line in f:
                fields = line.split()
                if len(fields) == 3 and fields[0] == token:
                    return {'name': fields[1], 'accountNo': fields[2]}

    def serve(self):
        url = urlsplit(self.path)
        body = self.rfile.read(int(self.headers.get('Content-Length') or 0)).decode()
        if url.path == '/cloud/doctoruser/auth/token':
            holder = self.holder(parse_qs(url.query).get('token', [''])[0])
            return self.answer(200, json.dumps(holder)) if holder else self.answer(401, '{}')
        if url.path == LOG_PATH and self.command == 'POST':
            records.append(json.loads(body))
            print('operation log:', body, flush=True)
            return self.answer(200, '{"code":"1"}')
        if url.path == LOG_PATH:
            return self.answer(200, json.dumps(records, ensure_ascii=False))
        self.answer(200, '%s %s\n%s' % (self.command, self.path, body), 'text/plain')

    do_GET = do_POST = do_PUT = do_DELETE = serve


ThreadingHTTPServer(('localhost', int(sys.argv[1]) if len(sys.argv) > 1 else 8091), Handler).serve_forever()
