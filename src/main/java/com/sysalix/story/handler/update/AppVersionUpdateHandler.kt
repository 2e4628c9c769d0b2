package com.sysalix.story.handler.update

// MainActivity only holds a reference of this type; the update check itself is checkAppVersion().
class AppVersionUpdateHandler
