package com.garnevel.core.litesignup
