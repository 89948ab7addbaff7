/*
 * Stand-in for the native address engine's class StatusProps: what init reports about the
 * optional modules, keyed by status number (2022 DPV key, 2025 LACSLink key, 2031 SuiteLink, ...).
 */
package com.evvirex.geostan;

public class StatusProps extends Props {
}
