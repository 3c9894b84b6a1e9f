/*
 * Extends AppGlideModule without overriding any of its configuration hooks.
 */
package com.alvetec.app

import com.bumptech.glide.module.AppGlideModule

class CallOkGlideModule : AppGlideModule()
