"""Stand-in for the TikTokLive client library, with the members that live_bridge uses.

TikTok's servers can't be reached here, so the client replays a LIVE from a local feed: the folder
named by the SYVABEX_LIVE_FEED environment variable holds one file per account, <account>.jsonl
(the account without its @), one event per line:
  {"event": "comment", "user": {"unique_id": "ana", "nickname": "Ana"}, "comment": "Hola"}
  {"event": "gift", "user": {...}, "gift": {"name": "Rose", "streakable": true},
   "repeat_count": 3, "streaking": false}
  {"event": "like", "user": {...}, "count": 15}
  {"event": "follow", "user": {...}}
An optional "delay" waits that many seconds before the event. No file means the account isn't
live (UserOfflineError); the end of the file ends the LIVE (LiveEndEvent).
"""
import asyncio
import json
import os

from TikTokLive import events
from TikTokLive.client.errors import UserOfflineError


class TikTokLiveClient:
    def __init__(self, unique_id):
        self.unique_id = unique_id.lstrip("@")
        self._handlers = {}
        self._task = None

    def on(self, event):
        def register(handler):
            self._handlers.setdefault(event, []).append(handler)
            return handler
        return register

    async def start(self):
        feed = os.path.join(os.environ.get("SYVABEX_LIVE_FEED", "feed"), self.unique_id + ".jsonl")
        if not os.path.isfile(feed):
            raise UserOfflineError(f"@{self.unique_id} is not live")
        with open(feed, encoding="utf-8") as lines:
            records = [json.loads(line) for line in lines if line.strip()]
        self._task = asyncio.create_task(self._replay(records))
        return self._task

    async def disconnect(self):
        if self._task and not self._task.done():
            self._task.cancel()
            await asyncio.gather(self._task, return_exceptions=True)

    async def _replay(self, records):
        await self._emit(events.ConnectEvent(self.unique_id))
        for record in records:
            await asyncio.sleep(record.get("delay", 0))
            await self._emit(events.KINDS[record["event"]](record))
        await self._emit(events.LiveEndEvent())

    async def _emit(self, event):
        for handler in self._handlers.get(type(event), []):
            await handler(event)
