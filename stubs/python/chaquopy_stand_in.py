"""Stand-in for Chaquopy's runtime, Python side: runs one module function for PyObject.callAttr.

Reads the call as one JSON line on stdin and answers on stdout. Java objects arrive as proxies:
calling a method on one sends {"call", "method", "args"} and waits for {"result"} or {"error"}.
The function's result goes back as {"return"}, an exception as {"raise"}. What the module prints
goes to stderr.
"""
import importlib
import json
import sys
import traceback

channel = sys.stdout
sys.stdout = sys.stderr


class JavaObject:
    def __init__(self, ref):
        self._ref = ref

    def __getattr__(self, method):
        def call(*args):
            send({"call": self._ref, "method": method, "args": [encode(arg) for arg in args]})
            reply = json.loads(sys.stdin.readline())
            if "error" in reply:
                raise RuntimeError(reply["error"])
            return decode(reply["result"])
        return call


def encode(value):
    return {"proxy": value._ref} if isinstance(value, JavaObject) else value


def decode(value):
    return JavaObject(value["proxy"]) if isinstance(value, dict) else value


def send(message):
    channel.write(json.dumps(message) + "\n")
    channel.flush()


request = json.loads(sys.stdin.readline())
try:
    function = getattr(importlib.import_module(request["module"]), request["function"])
    send({"return": encode(function(*[decode(arg) for arg in request["args"]]))})
except BaseException:
    send({"raise": traceback.format_exc()})
