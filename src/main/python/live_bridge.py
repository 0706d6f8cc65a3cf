"""The LIVE monitor that LiveService runs through Chaquopy.

run(username, session) connects to the account's TikTok LIVE with the TikTokLive library and sends
each event to session.onEvent as one JSON object: "status" lines for the connection, and
"comment", "gift", "follow" and "like" events with the line for the recent-events list, their
count, and the four spoken forms (with or without the name, with or without emoji). It returns
when the LIVE ends, when the connection fails, or soon after session.isStopped() turns true.
"""
import asyncio
import json
import re

from TikTokLive import TikTokLiveClient
from TikTokLive.client.errors import UserOfflineError
from TikTokLive.events import (CommentEvent, ConnectEvent, FollowEvent, GiftEvent, LikeEvent,
                               LiveEndEvent)

EMOJI = re.compile("[\u200d\u20e3\u2190-\u2bff\ufe0f\U0001f000-\U0001faff]")


def run(username, session):
    asyncio.run(_monitor(username, session))


def _plain(text):
    return " ".join(EMOJI.sub("", text).split())


def _name(user):
    return user.nickname or user.unique_id


async def _monitor(username, session):
    def send(kind, text, **fields):
        session.onEvent(json.dumps(dict(fields, type=kind, text=text), ensure_ascii=False))

    def alert(kind, text, full, anonymous, **fields):
        send(kind, text, full_speech=full, full_plain=_plain(full),
             anonymous_speech=anonymous, anonymous_plain=_plain(anonymous), **fields)

    client = TikTokLiveClient(unique_id=username)

    @client.on(ConnectEvent)
    async def on_connect(event):
        send("status", f"En directo con {username}")

    @client.on(CommentEvent)
    async def on_comment(event):
        name = _name(event.user)
        alert("comment", f"{name}: {event.comment}", f"{name} dice: {event.comment}",
              event.comment)

    @client.on(GiftEvent)
    async def on_gift(event):
        # A streak repeats the event while it grows: only its last event, with the total, counts.
        if event.gift.streakable and event.streaking:
            return
        name, gift, count = _name(event.user), event.gift.name, event.repeat_count
        alert("gift", f"{name} envió {count} × {gift}", f"{name} envió {count} {gift}",
              f"Nuevo regalo: {count} {gift}", count=count, gift_name=gift)

    @client.on(FollowEvent)
    async def on_follow(event):
        name = _name(event.user)
        alert("follow", f"{name} te sigue", f"{name} empezó a seguirte", "Tienes un nuevo seguidor")

    @client.on(LikeEvent)
    async def on_like(event):
        name = _name(event.user)
        alert("like", f"{name} dio {event.count} me gusta", f"{name} dio {event.count} me gusta",
              f"{event.count} me gusta nuevos", count=event.count)

    @client.on(LiveEndEvent)
    async def on_live_end(event):
        send("status", "El directo terminó")

    send("status", f"Conectando con {username}…")
    try:
        task = await client.start()
    except UserOfflineError:
        send("status", f"No se pudo conectar: {username} no está en directo")
        return
    except Exception as error:
        send("status", f"No se pudo conectar con {username}: {error}")
        return
    while not task.done():
        if session.isStopped():
            await client.disconnect()
            return
        await asyncio.sleep(0.2)
    if not task.cancelled() and task.exception() is not None:
        send("status", f"No se pudo seguir el directo: {task.exception()}")
