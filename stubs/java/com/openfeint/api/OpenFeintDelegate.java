package com.openfeint.api;

/** Stand-in for the OpenFeint SDK's delegate: the stand-in sends it no events. */
public abstract class OpenFeintDelegate {
}
