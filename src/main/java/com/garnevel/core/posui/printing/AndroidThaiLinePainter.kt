package com.garnevel.core.posui.printing
