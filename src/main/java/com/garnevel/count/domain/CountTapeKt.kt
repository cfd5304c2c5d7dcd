package com.garnevel.count.domain
