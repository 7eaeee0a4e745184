/*
 * Holder behind ChipCallScreeningService.Companion. It has no members of its own.
 */
package app.blocker;

public final class ChipCompanion {
}
