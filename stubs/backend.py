"""Stand-in for the app's backend (HTTPS /front/ servlets), its SMS gateway (codes go to the log as
"SMS <USERNAME> <code>") and the RFC 868 time server (TCP 37). Python 3 standard library only.
State is in memory, seeded from data.json (or the file given as first argument); every answer is
computed from that state and the request. Started by start.sh.
Usage: python3 backend.py [data.json]  (cert and key in run/)."""
import json
import os
import random
import secrets
import socketserver
import ssl
import struct
import sys
import threading
import time
import traceback
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
with open(sys.argv[1] if len(sys.argv) > 1 else os.path.join(HERE, "data.json")) as f:
    DATA = json.load(f)
ACCOUNTS = {a["userName"].upper(): dict(a, userName=a["userName"].upper(), topups={}) for a in DATA["accounts"]}
PRODUCTS = {str(p["idProduit"]): p for p in DATA["products"]}
CARDS = {c["code"]: c for c in DATA["cards"]}
DELAY = DATA.get("operator_delay", {})
PREFIX = {"05": "OOREDOO", "06": "MOBILIS", "07": "DJEZZY"}
TOKENS = {}          # token -> user name
FINANCIAL = []       # {id, user, amount, date, validated}
CARD_FAILS = {}      # imei -> failed card tries at sign-up
LOCK = threading.Lock()
last_session = 0


def log(line):
    print(line, flush=True)


def now():
    return time.strftime("%Y-%m-%d %H:%M:%S")


def by_tpe(tpe):
    return next((a for a in ACCOUNTS.values() if str(a["id_TPE"]) == str(tpe)), None)


def new_sms_code(acc):
    acc["smsCode"] = "%04d" % random.randint(0, 9999)
    log("SMS %s %s" % (acc["userName"].upper(), acc["smsCode"]))


def resp(code, **extra):
    return [dict({"response": code}, **extra)]


def balances(acc, answer):
    answer.update(sold_global=str(acc["globalAccount"]), sold_commission=str(acc["commission"]))
    return answer


def topup_state(acc, t):
    if t["status"] == "progress" and time.time() >= t["ready"]:
        t["status"] = "done"
    code = {"done": 4, "progress": 9}.get(t["status"], t.get("code"))
    return balances(acc, {"response": code, "message": t["message"]})


def topup(acc, q, resend):
    tid = str(q.get("id_topup", ""))
    known = acc["topups"].get(tid)
    if resend and known:
        return topup_state(acc, known)
    pending = [f for f in FINANCIAL if f["user"] == acc["userName"] and not f["validated"]]
    if pending:
        return balances(acc, {"response": 10, "message": "Versements non validés", "financial_trans_array": [
            {"id_financial_trans": str(f["id"]), "montant_trans": str(f["amount"]), "date_trans": f["date"]}
            for f in pending]})
    if known:
        return balances(acc, {"response": 8, "message": "Opération déjà envoyée"})
    product = PRODUCTS.get(str(q.get("id_Product")))
    if product is None:
        return balances(acc, {"response": 1, "message": "Produit inexistant"})
    phone = str(q.get("topup_phone_number", ""))
    try:
        amount = int(q.get("topup_amount"))
    except (TypeError, ValueError):
        amount = 0
    t = {"id": tid, "product": product, "amount": amount, "phone": phone, "date": now(),
         "status": "refused", "ready": 0}
    if amount <= 0 or (product["cardAmount"] and amount != product["cardAmount"]):
        t.update(code=2, message="Montant non valide")
    elif PREFIX.get(phone[:2]) != product["operator"]:
        t.update(code=3, message="Le numéro n'est pas un numéro %s" % product["operator"])
    elif amount > acc["globalAccount"]:
        t.update(code=7, message="Solde insuffisant")
    else:
        acc["globalAccount"] -= amount
        acc["commission"] += amount * product["commission"] // 100
        delay = DELAY.get(product["operator"], 0)
        t.update(status="progress" if delay > 0 else "done", ready=time.time() + delay,
                 message="Rechargement de %d DA vers le %s effectué" % (amount, phone))
    acc["topups"][tid] = t
    return topup_state(acc, t)


def history(acc):
    rows = []
    for t in acc["topups"].values():
        topup_state(acc, t)
        status_id, label = {"done": ("3", "Succès"), "refused": ("8", "Echec")}.get(t["status"], ("9", "En cours"))
        rows.append({"trans_message_op": t["message"], "date_trans": t["date"],
                     "product_name": t["product"]["nameProduit"], "trans_status_label": label,
                     "product_id": str(t["product"]["idProduit"]), "tans_amount": str(t["amount"]),
                     "trans_status_id": status_id, "phone_number": t["phone"], "id_cmd": t["id"]})
    return {"topups": rows, "tlds": []}


def login(q):
    global last_session
    acc = ACCOUNTS.get(str(q.get("username", "")).upper())
    if acc is None or acc["password"] != q.get("password"):
        return 401, {}
    if not acc["activated"]:
        return 418, {}
    for old in [t for t, user in TOKENS.items() if user == acc["userName"].upper()]:
        del TOKENS[old]  # one session an account: a new login ends the one before
    token = secrets.token_hex(16)
    TOKENS[token] = acc["userName"].upper()
    last_session += 1
    products = [dict(p, alias_product=" ".join(p["nameProduit"].split("_")[3:])) for p in PRODUCTS.values()]
    return 200, {"globalAccount": str(acc["globalAccount"]), "id_TPE": acc["id_TPE"], "nameUser": acc["userName"],
                 "idUser": acc["idUser"], "token": token, "idSession": last_session, "idVendor": acc["idVendor"],
                 "today_commission": str(acc["commission"]), "pdv": {"name": acc["pdv"]}, "products": products}


def recharge_card(q):
    acc = by_tpe(q.get("idTpe"))
    if acc is None:
        return resp("2")
    if q.get("appVersion") != "2.4":
        return resp("4")
    card = CARDS.get(q.get("rechargeCode"))
    if card is None:
        return resp("5")
    if card["used"]:
        return resp("6")
    card["used"] = True
    acc["globalAccount"] += card["amount"]
    FINANCIAL.append({"id": len(FINANCIAL) + 1, "user": acc["userName"], "amount": card["amount"],
                      "date": now(), "validated": False})
    return resp("1", solde_globale=str(acc["globalAccount"]), solde_commission=str(acc["commission"]))


def validate(q):
    acc = by_tpe(q.get("idTpe"))
    if acc is None:
        return "0"
    f = next((f for f in FINANCIAL if str(f["id"]) == q.get("idOperation") and f["user"] == acc["userName"]), None)
    if f is None:
        return resp("3")
    if f["validated"]:
        return resp("6")
    f["validated"] = True
    return resp("2")


def sign_up(q):
    imei = q.get("imei", "")
    name = q.get("userName", "").strip().upper()
    if CARD_FAILS.get(imei, 0) >= 3:
        return resp("4")
    if name in ACCOUNTS:
        return resp("0")
    card = CARDS.get(q.get("cardCode"))
    if card is None or card["used"]:
        CARD_FAILS[imei] = CARD_FAILS.get(imei, 0) + 1
        return resp("2" if card is None else "3")
    card["used"] = True
    acc = {"userName": name, "password": q.get("password", ""), "activated": False,
           "pdv": name, "globalAccount": card["amount"], "commission": 0, "topups": {}}
    for key in ("idUser", "id_TPE", "idVendor"):
        acc[key] = max(a[key] for a in ACCOUNTS.values()) + 1
    ACCOUNTS[name] = acc
    new_sms_code(acc)
    return resp("1")


def check_account(q):
    acc = ACCOUNTS.get(q.get("userName", "").strip().upper())
    if acc is None or acc["password"] != q.get("password"):
        return resp("0")
    if acc["activated"]:
        return resp("5")
    new_sms_code(acc)
    return resp("2")


def activate(q):
    acc = ACCOUNTS.get(q.get("userName", "").strip().upper())
    if acc is None or acc["password"] != q.get("password"):
        return resp("2")
    if not acc["smsCode"] or q.get("smsCode", "").strip() != acc["smsCode"]:
        return resp("0")
    acc["activated"] = True
    return resp("1")


class Handler(BaseHTTPRequestHandler):

    def answer(self, code, body):
        data = (body if isinstance(body, str) else json.dumps(body)).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def route(self, method):
        url = urlsplit(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        if method == "POST":
            raw = self.rfile.read(int(self.headers.get("Content-Length", 0)))
            try:  # a form body reads like a query string, any other as JSON
                form = self.headers.get("Content-Type", "").startswith("application/x-www-form-urlencoded")
                body = {k: v[0] for k, v in parse_qs(raw.decode(), keep_blank_values=True).items()} \
                    if form else json.loads(raw or b"{}")
            except ValueError:
                return 400, {}
            q = dict(body, **q)  # ids in the query string win over the body
        path = url.path
        if path == "/":
            return 200, "OK"
        if method == "GET" and path == "/front/tpe_solde_refresh":
            acc = by_tpe(q.get("id_TPE"))
            if acc is None:
                return 200, "0"
            return 200, [{"account": {"solde global": str(acc["globalAccount"]),
                                      "solde commission": str(acc["commission"])}}]
        gets = {"/front/TransactionCuponServlet": recharge_card, "/front/TransactionCuponValidation": validate,
                "/front/SignUpWithNamePassword": sign_up, "/front/CheckAccountWithName": check_account,
                "/front/ActivateAccountWithSmsCode": activate}
        if path in gets:  # as servlets do, GET and POST alike
            return 200, gets[path](q)
        if method == "POST" and path == "/front/authentication":
            return login(q)
        acc = ACCOUNTS.get(TOKENS.get(q.get("token")))
        tokened = {("POST", "/front/web_topup_sender"), ("POST", "/front/web_topup_resender"),
                   ("POST", "/front/profile"), ("GET", "/front/web_command_sender")}
        if (method, path) not in tokened:
            return 404, {}
        if acc is None:
            return 401, {}
        if path == "/front/web_command_sender":
            return 200, history(acc)
        if path == "/front/profile":
            if q.get("old_pwd") != acc["password"]:
                return 403, {}
            acc["password"] = q.get("password", "")
            return 200, {}
        return 200, topup(acc, q, path.endswith("resender"))

    def handle_method(self, method):
        with LOCK:
            code, body = self.route(method)
        self.answer(code, body)

    def do_GET(self):
        self.handle_method("GET")

    def do_POST(self):
        self.handle_method("POST")

    def log_message(self, fmt, *args):
        pass

    def log_request(self, code="-", size="-"):
        # the whole target, as a server's access log has it
        log("%s %s %s" % (self.command, self.path, code))


class TlsServer(ThreadingHTTPServer):
    daemon_threads = True
    allow_reuse_address = True

    def finish_request(self, request, client_address):
        request.settimeout(60)
        try:  # the TLS handshake runs in the request's thread; bare TCP probes just close
            request = CONTEXT.wrap_socket(request, server_side=True)
        except OSError:
            return
        try:
            super().finish_request(request, client_address)
        finally:
            request.close()

    def handle_error(self, request, client_address):
        log("error: " + traceback.format_exc())


class TimeHandler(socketserver.BaseRequestHandler):
    def handle(self):
        self.request.sendall(struct.pack("!I", int(time.time()) + 2208988800))


class TimeServer(socketserver.ThreadingTCPServer):
    daemon_threads = True
    allow_reuse_address = True


CONTEXT = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
CONTEXT.load_cert_chain(os.path.join(HERE, "run", "cert.pem"), os.path.join(HERE, "run", "key.pem"))
servers = [TlsServer(("127.0.0.1", 10000), Handler), TlsServer(("127.0.0.1", 443), Handler),
           TimeServer(("127.0.0.1", 37), TimeHandler)]
for s in servers:
    threading.Thread(target=s.serve_forever, daemon=True).start()
log("backend stand-in listening on 127.0.0.1:10000, :443 (HTTPS) and :37 (time)")
threading.Event().wait()
