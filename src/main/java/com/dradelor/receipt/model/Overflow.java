package com.dradelor.receipt.model;

/** What to do when a text chunk is wider than its container. */
public enum Overflow { NONE, WRAP, TRUNCATE }
