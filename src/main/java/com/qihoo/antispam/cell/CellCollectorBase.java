package com.qihoo.antispam.cell;

/**
 * Common base of the collectors that ScannerHub holds.
 */
public abstract class CellCollectorBase {
}
