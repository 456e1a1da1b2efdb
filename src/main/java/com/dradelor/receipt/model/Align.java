package com.dradelor.receipt.model;

/** Horizontal text alignment. */
public enum Align { LEFT, CENTER, RIGHT }
