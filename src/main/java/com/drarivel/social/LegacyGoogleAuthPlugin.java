// Stand-in for the app's Google sign-in plugin: a sign-in service is not rebuilt here. MainActivity
// only registers it, so it has no members.
package com.drarivel.social;

import com.getcapacitor.Plugin;

public class LegacyGoogleAuthPlugin extends Plugin {}
