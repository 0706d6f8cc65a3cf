"""Stand-in for TikTokLive.client.errors."""


class UserOfflineError(RuntimeError):
    """The account is not live."""
