/*
 * Enum with two constants, AND and OR; only their names and order are defined here.
 */
package org.zallevia.filedialog.filters;

public enum CombinedCheck
{
	AND,
	OR
}
