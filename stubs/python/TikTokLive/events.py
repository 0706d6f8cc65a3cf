"""Stand-in for TikTokLive.events: the events that live_bridge listens to, built from feed records."""
from types import SimpleNamespace


class ConnectEvent:
    def __init__(self, unique_id):
        self.unique_id = unique_id


class LiveEndEvent:
    pass


class _FeedEvent:
    def __init__(self, record):
        self.user = SimpleNamespace(**record["user"])


class CommentEvent(_FeedEvent):
    def __init__(self, record):
        super().__init__(record)
        self.comment = record["comment"]


class GiftEvent(_FeedEvent):
    def __init__(self, record):
        super().__init__(record)
        self.gift = SimpleNamespace(**record["gift"])
        self.repeat_count = record.get("repeat_count", 1)
        self.streaking = record.get("streaking", False)


class LikeEvent(_FeedEvent):
    def __init__(self, record):
        super().__init__(record)
        self.count = record["count"]


class FollowEvent(_FeedEvent):
    pass


KINDS = {"comment": CommentEvent, "gift": GiftEvent, "like": LikeEvent, "follow": FollowEvent}
