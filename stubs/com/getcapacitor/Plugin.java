// Stand-in for Capacitor's Android runtime, which can't be built here: the base class of a plugin.
package com.getcapacitor;

public class Plugin {}
