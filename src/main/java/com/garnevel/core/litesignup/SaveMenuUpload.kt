package com.garnevel.core.litesignup

// Bound reference to uploadPhotos, handed on by saveMenu.
internal val SignUpViewModel.uploadPhotosAction: () -> Unit
    get() = this::uploadPhotos
