package com.selnenix.cartunes.search;

/**
 * buildWhereClause turns each kind into its own LIKE patterns.
 */
public enum MatchType {
	EXACT_MATCH, // strings must match exactly
	WORD_MATCH, // phrases and substrings are accepted
	PARTIAL_MATCH // partial words are accepted
}
