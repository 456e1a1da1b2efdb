package com.dradelor.receipt.model;

/** Text scale: normal or double. */
public enum TextSize { NORMAL, DOUBLE }
