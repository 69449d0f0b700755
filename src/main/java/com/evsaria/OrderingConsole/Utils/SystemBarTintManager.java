package com.evsaria.OrderingConsole.Utils;

/**
 * Status bar tint of a screen. BaseActivity only declares one and never tints.
 */
public class SystemBarTintManager {
}
