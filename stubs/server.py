#!/usr/bin/env python3
"""Stand-in for the client's analysis web server (the real one can't be had here).

It answers the client's start-up handshake (serverinfo), the NCBI check, the data submission and
the bug report, and stores what it receives. Python 3 standard library only.
Start: python3 stubs/server.py --port 8080 [--store DIR] [--version N]
The first line it prints is its base address: type that into the client's server field.
"""
import argparse, json, lzma, os, re, struct, tempfile, uuid
from email import policy
from email.parser import BytesParser
from http.server import HTTPServer, BaseHTTPRequestHandler
from urllib.parse import urlparse, parse_qs

HERE = os.path.dirname(os.path.abspath(__file__))
LIBRARIES = ["library_P0", "library_P1", "library_M0", "library_M1"]
ACCESSION = re.compile(r"^[A-Za-z]{2}_\d+(\.\d+)?$")


def load_table(path):
    table = {}
    with open(path) as f:
        for line in f:
            if line.strip():
                accession, size, name, taxid = line.rstrip("\n").split("\t")
                table[accession] = {"genome_size": size, "taxonomy_name": name, "taxonomy_id": taxid}
    return table


def parse_form(content_type, body):
    """multipart/form-data into ({name: text}, {name: bytes}) for string and file parts."""
    message = BytesParser(policy=policy.HTTP).parsebytes(
        b"Content-Type: " + content_type.encode() + b"\r\n\r\n" + body)
    strings, files = {}, {}
    if message.is_multipart():
        for part in message.iter_parts():
            name = part.get_param("name", header="content-disposition")
            data = part.get_payload(decode=True)
            if part.get_filename() is not None:
                files[name] = data
            else:
                strings[name] = data.decode("utf-8", "replace")
    return strings, files


def count_sum(data):
    """Sum of the counts in one xz-compressed file: ints 1, genome size, then (delta, count) pairs."""
    raw = lzma.decompress(data)
    if len(raw) < 8 or len(raw) % 8:
        raise ValueError("not a count file")
    ints = struct.unpack(">%di" % (len(raw) // 4), raw)
    if ints[0] != 1:
        raise ValueError("not a count file")
    return sum(ints[3::2])


class Handler(BaseHTTPRequestHandler):
    def reply(self, code, text, content_type="application/json"):
        data = text.encode()
        self.send_response(code)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def answer(self, **values):
        # The client splits a reply on commas, so no value may hold one.
        self.reply(200, json.dumps({k: str(v).replace(",", " ") for k, v in values.items()}))

    def base(self):
        return "http://%s:%d/" % self.server.server_address[:2]

    def route(self):
        return urlparse(self.path).path.rstrip("/").split("/")[-1]

    def do_GET(self):
        if self.route() == "results":
            ident = parse_qs(urlparse(self.path).query).get("id", [""])[0]
            path = os.path.join(self.server.store, os.path.basename(ident), "submission.json")
            if ident and os.path.isfile(path):
                with open(path) as f:
                    return self.reply(200, f.read(), "text/plain; charset=utf-8")
            return self.reply(404, "no such submission\n", "text/plain")
        self.reply(200, "TSSAR stand-in server\n", "text/plain")

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        strings, files = parse_form(self.headers.get("Content-Type", ""), body)
        if not strings.get("token"):
            return self.answer(status="-10")
        handler = {"serverinfo": self.serverinfo, "ncbi": self.ncbi,
                   "submit": self.submit, "report": self.report}.get(self.route())
        if handler is None:
            return self.reply(404, "{}")
        handler(strings, files)

    def serverinfo(self, strings, files):
        base = self.base()
        self.answer(status="3", latestclientversion=self.server.version, token=strings["token"],
                    NCBI_URI=base + "ncbi", TSSAR_URI=base + "submit", ERROR_URI=base + "report")

    def ncbi(self, strings, files):
        ident = strings.get("ncbiID", "")
        if not ACCESSION.match(ident):
            return self.answer(status="-1")
        entry = self.server.table.get(ident.split(".")[0])
        if entry is None:
            return self.answer(status="0")
        self.answer(status="1", **entry)

    def keep(self, files):
        ident = uuid.uuid4().hex[:12]
        folder = os.path.join(self.server.store, ident)
        os.makedirs(folder)
        for name, data in files.items():
            with open(os.path.join(folder, os.path.basename(name)), "wb") as f:
                f.write(data)
        return ident, folder

    def submit(self, strings, files):
        accession = strings.get("ncbiID", "")
        genome_size = strings.get("genomeSize", "")
        if not strings.get("email"):
            return self.answer(status="-2")
        if not genome_size.isdigit():
            entry = self.server.table.get(accession.split(".")[0])
            if entry is None:
                return self.answer(status="-3")
            genome_size = entry["genome_size"]
        if sorted(files) != sorted(LIBRARIES):
            return self.answer(status="-4")
        try:
            sums = {name + "_sum": count_sum(files[name]) for name in LIBRARIES}
        except (lzma.LZMAError, ValueError) as e:
            return self.reply(400, json.dumps({"error": str(e)}))
        ident, folder = self.keep(files)
        record = dict(strings, genomeSize=genome_size, id=ident, **sums)
        record.pop("token", None)
        with open(os.path.join(folder, "submission.json"), "w") as f:
            json.dump(record, f, indent=1)
        self.answer(status="1" if accession else "2", email=strings["email"], genomeSize=genome_size,
                    windowSize=strings.get("windowSize", ""), notes=strings.get("notes", ""),
                    accession=accession, files=len(files),
                    results=self.base() + "results?id=" + ident, **sums)

    def report(self, strings, files):
        ident, folder = self.keep(files)
        with open(os.path.join(folder, "report.json"), "w") as f:
            json.dump({"email": strings.get("email", ""), "subject": strings.get("subject", "")}, f)
        self.answer(status="2", report=ident)


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8080, help="0 takes a free port")
    parser.add_argument("--store", help="folder for what it receives (default: a new temporary one)")
    parser.add_argument("--version", default="1457945232", help="newest client version it announces")
    args = parser.parse_args()
    server = HTTPServer(("127.0.0.1", args.port), Handler)
    server.store = args.store or tempfile.mkdtemp(prefix="tssar-stub-")
    os.makedirs(server.store, exist_ok=True)
    server.version = args.version
    server.table = load_table(os.path.join(HERE, "ncbi.tsv"))
    print("http://127.0.0.1:%d/" % server.server_address[1], flush=True)
    print("storing in " + server.store, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
