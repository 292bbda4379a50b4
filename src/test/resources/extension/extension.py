#!/usr/bin/env python3
# Test extension speaking the extension socket protocol. Calls by path:
#   /echo          answers the request body        /null      answers a null body
#   /info          answers its args and pid        /fail/X    fails with code X
#   /exit/N        exits with code N               /slow      never answers (prints call_canceled)
# Streaming calls: /ws/echo echoes frames until the daemon ends its side, /ws/end sends one frame
# and ends, /ws/fail fails the call, /ws/die exits after reading a frame. A side ends a stream with
# the end mark, a length of -1.
import json, os, socket, struct, sys, threading

HERE = os.path.dirname(os.path.abspath(__file__))


def version():
    override = os.path.join(HERE, "version")
    if os.path.exists(override):
        return open(override).read()
    return json.load(open(os.path.join(HERE, "manifest.json")))["version"]


def open_stream(path, headers):
    s = socket.socket(socket.AF_UNIX, socket.SOCK_STREAM)
    s.connect(ARGS["extensionSocketPath"])
    s.sendall((json.dumps({"path": path, "headers": headers}) + "\n").encode())
    return s


def read_exact(s, n):
    data = b""
    while len(data) < n:
        chunk = s.recv(n - len(data))
        if not chunk:
            return None
        data += chunk
    return data


def read_frame(s):
    head = read_exact(s, 4)
    length = None if head is None else struct.unpack(">i", head)[0]
    return None if length is None or length == -1 else read_exact(s, length)


def write_frame(s, data):
    s.sendall(struct.pack(">I", len(data)) + data)


def write_end(s):
    try:
        s.sendall(struct.pack(">i", -1))
        s.shutdown(socket.SHUT_WR)
    except OSError:
        pass  # the daemon closed the connection after its own end


LOCK = threading.Lock()


def send(message):
    with LOCK:
        write_frame(CONTROL, json.dumps(message).encode())


def stream(token, path):
    s = open_stream("/daemon.extension.protocol.v1.ExtensionProtocolApi/RespondCallStream",
                    {"x-jetbrainsd-extension-call-token": token})
    if path == "/ws/end":
        write_frame(s, b"bye")
        write_end(s)
    while True:
        frame = read_frame(s)
        if frame is None:
            break
        if path == "/ws/die":
            os._exit(3)
        write_frame(s, frame)
    if path != "/ws/end":
        write_end(s)
    s.close()


def answer(request):
    token, path, body = request["callToken"], request["path"], request.get("jsonBody")
    if request["streaming"]:
        if path == "/ws/fail":
            send({"type": "call_failure_response", "callToken": token, "failureCode": "CONFLICT", "failure": "no streams here"})
        else:
            threading.Thread(target=stream, args=(token, path), daemon=True).start()
    elif path == "/echo":
        send({"type": "unary_call_response", "callToken": token, "jsonBody": body})
    elif path == "/null":
        send({"type": "unary_call_response", "callToken": token})
    elif path == "/info":
        info = {"args": ARGS, "pid": os.getpid(), "version": version()}
        send({"type": "unary_call_response", "callToken": token, "jsonBody": json.dumps(info)})
    elif path.startswith("/fail/"):
        send({"type": "call_failure_response", "callToken": token, "failureCode": path[6:], "failure": "failed " + path})
    elif path.startswith("/exit/"):
        os._exit(int(path[6:]))


if sys.argv[1:] == ["--version"]:
    sys.stdout.write(version())
    sys.exit(0)
ARGS = json.loads(sys.stdin.read())
CONTROL = open_stream("/daemon.extension.protocol.v1.ExtensionProtocolApi/ExtensionControl",
                      {"x-jetbrainsd-extension-session-token": ARGS["sessionToken"]})
while True:
    frame = read_frame(CONTROL)
    if frame is None:
        break
    message = json.loads(frame)
    if message["type"] == "call_request":
        answer(message)
    elif message["type"] == "call_canceled":
        print("call_canceled " + message["callToken"], flush=True)
