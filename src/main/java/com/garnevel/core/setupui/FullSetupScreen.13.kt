package com.garnevel.core.setupui
