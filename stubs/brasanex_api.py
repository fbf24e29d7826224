#!/usr/bin/env python3
"""Stand-in for the Brasanex API, which can't be had here: a small working replacement that serves
the two calls the app makes, written from what the app sends and reads.

    python3 stubs/brasanex_api.py [port]     (default 8099, on 127.0.0.1)

It knows one project, its consumer key and its external triggers, from brasanex_project.json
beside it. A wrong project answers 404, a wrong key 401.
  GET  /v1.2/project/<id>/get_external_triggers?partition_id=P  -> {"external_triggers": {...}}
  POST /v1.2/project/<id>/update_counters (multipart form)      -> 200, JSON of what it stored
It keeps the counter, resource and attribute values and the matchphrases it receives in memory,
by partition, and prints one line per request saying what changed."""
import json
import os
import sys
from email.parser import BytesParser
from email.policy import HTTP
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs, urlparse

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "brasanex_project.json")) as f:
    PROJECT = json.load(f)

# partition -> {"counters": {index: value}, "resources": {...}, "attributes": {...},
#               "matchphrases": [...]}
STATE = {}


def parse_form(content_type, body):
    message = BytesParser(policy=HTTP).parsebytes(
        b"Content-Type: " + content_type.encode() + b"\r\n\r\n" + body)
    form = {}
    for part in message.iter_parts():
        name = part.get_param("name", header="content-disposition")
        form[name] = part.get_payload(decode=True).decode("utf-8")
    return form


def update(form):
    """Stores what one update_counters form sets; returns the values stored and a line telling
    them."""
    partition = STATE.setdefault(form.get("partition_id", ""), {
        "counters": {}, "resources": {}, "attributes": {}, "matchphrases": []})
    if form.get("type") == "nfc":
        partition["matchphrases"].append(form["matchphrase"])
        return {"matchphrase": form["matchphrase"]}, "matchphrase " + form["matchphrase"]
    counter = form.get("counter", "")
    stored = {}
    attributes = form.get("attributes")
    if attributes is None and "attribute_name" in form:
        attributes = json.dumps([{"index": form["attribute_name"], "value": form["attribute_value"]}])
    for kind, values, prefix in (("counters", form.get("counters"), ""),
                                 ("resources", form.get("resources"), counter + "."),
                                 ("attributes", attributes, counter + ".")):
        for item in json.loads(values) if values else []:
            partition[kind][prefix + item["index"]] = item["value"]
            stored.setdefault(kind, {})[prefix + item["index"]] = item["value"]
    changes = ", ".join("%s %s = %s" % (kind, index, value)
                        for kind, items in stored.items() for index, value in items.items())
    return stored, "%s on %s: %s" % (form.get("action", "no action"), counter,
                                     changes or "nothing stored")


class Handler(BaseHTTPRequestHandler):

    def answer(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def route(self, method):
        """The call named by the path, or None after answering an error."""
        parts = urlparse(self.path).path.strip("/").split("/")
        if len(parts) != 4 or parts[:2] != ["v1.2", "project"] or parts[2] != PROJECT["project_id"]:
            self.answer(404, {"error": "no such project or call"})
            return None
        if self.headers.get("Authorization") != "Bearer " + PROJECT["consumer_key"]:
            self.answer(401, {"error": "wrong consumer key"})
            return None
        if (method, parts[3]) not in (("GET", "get_external_triggers"), ("POST", "update_counters")):
            self.answer(404, {"error": "no such call"})
            return None
        return parts[3]

    def do_GET(self):
        if self.route("GET"):
            partition = parse_qs(urlparse(self.path).query).get("partition_id", [""])[0]
            print("get_external_triggers for partition %s" % partition, flush=True)
            self.answer(200, {"external_triggers": PROJECT["external_triggers"]})

    def do_POST(self):
        if self.route("POST"):
            body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
            form = parse_form(self.headers.get("Content-Type", ""), body)
            stored, line = update(form)
            print("update_counters, partition %s: %s" % (form.get("partition_id"), line), flush=True)
            self.answer(200, stored)

    def log_message(self, format, *args):
        pass


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8099
    print("Brasanex API stand-in on http://127.0.0.1:%d" % port, flush=True)
    HTTPServer(("127.0.0.1", port), Handler).serve_forever()
