package com.garnevel.core.liteui
