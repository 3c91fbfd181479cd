package t3.utils.syntax;

/**
 * The options a syntax scanner is built with; the base scanner takes none of its own.
 */
class ScannerConfig {
}
