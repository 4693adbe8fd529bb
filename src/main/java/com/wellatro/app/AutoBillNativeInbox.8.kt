package com.wellatro.app

import java.util.regex.Pattern
import unnamed.CounterHolder
import unnamed.ResultHolder
import unnamed.SelectionHolder

class AutoBillNativeInbox {
    /**
     * Accepts a user pattern only if it stays inside a restricted regex subset: balanced groups,
     * at least one capturing group, limited escapes and limited chaining of repeated atoms.
     */
    internal fun isSafeCustomRegexPattern(pattern: String): Boolean {
        // Empty patterns and patterns over 500 chars are rejected before any scanning, so the rest
        // of the scan runs over at most 500 chars.
        if (pattern.isEmpty() || pattern.length > 500) return false

        val groupStack = ArrayList<RegexGroupFrame>()
        val prevWasQuantifiable = ResultHolder()
        val prevWasGroupEnd = ResultHolder()
        val prevQuantifiedAtom = SelectionHolder<String>().apply { value = "" }
        val prevQuantifiedAtomCount = CounterHolder()
        val quantifiedAtomNeedsCaptureFastPath = ResultHolder()
        // Key of the atom just read: "lit:<char>", "\\s", "\\<class>", "cls:<text>", "." or "grp".
        var currentAtomKey = ""
        var captureGroupCount = 0
        var lastGroupHasInnerQuantifier = false
        var lastGroupHasAmbiguousBranchOverlap = false
        var broadUnboundedQuantifierCount = 0
        // Set after an unbounded quantifier on a broad atom; cleared by a non-space atom, a bounded broad atom or '|'.
        var broadUnboundedQuantifierPending = false
        // Set when the atom just read is '.', a negated or all-covering class, or \D, \W, \S.
        var previousAtomIsBroad = false
        var i = 0

        while (i < pattern.length) {
            when (val ch = pattern[i]) {
                '\\' -> {
                    if (i + 1 >= pattern.length) return false
                    val next = pattern[i + 1]
                    // Backreferences (\1, \k) and the anchors \A, \G, \Z, \z are rejected.
                    if (
                        isAsciiDigitChar(next) ||
                        next == 'k' ||
                        next == 'A' ||
                        next == 'G' ||
                        next == 'Z' ||
                        next == 'z'
                    ) return false
                    if (next == 'x') {
                        if (i + 3 >= pattern.length || !isAsciiHexChar(pattern[i + 2]) || !isAsciiHexChar(pattern[i + 3])) return false
                        resetUnboundedChainIfPreviousAtomUnquantified(prevWasQuantifiable, prevWasGroupEnd, quantifiedAtomNeedsCaptureFastPath, prevQuantifiedAtom, prevQuantifiedAtomCount)
                        val literal = pattern.substring(i + 2, i + 4).toInt(16).toChar()
                        val isSpace = isRegexSpaceChar(literal)
                        recordBranchStart(groupStack, literal.toString())
                        currentAtomKey = if (isSpace) "\\s" else "lit:$literal"
                        prevWasQuantifiable.value = true
                        prevWasGroupEnd.value = false
                        if (!isSpace) broadUnboundedQuantifierPending = false
                        previousAtomIsBroad = false
                        i += 4
                        continue
                    }
                    if (next == 'u') {
                        if (i + 5 >= pattern.length || !isAsciiHexChar(pattern[i + 2]) || !isAsciiHexChar(pattern[i + 3]) || !isAsciiHexChar(pattern[i + 4]) || !isAsciiHexChar(pattern[i + 5])) return false
                        resetUnboundedChainIfPreviousAtomUnquantified(prevWasQuantifiable, prevWasGroupEnd, quantifiedAtomNeedsCaptureFastPath, prevQuantifiedAtom, prevQuantifiedAtomCount)
                        val literal = pattern.substring(i + 2, i + 6).toInt(16).toChar()
                        val isSpace = isRegexSpaceChar(literal)
                        recordBranchStart(groupStack, literal.toString())
                        currentAtomKey = if (isSpace) "\\s" else "lit:$literal"
                        prevWasQuantifiable.value = true
                        prevWasGroupEnd.value = false
                        if (!isSpace) broadUnboundedQuantifierPending = false
                        previousAtomIsBroad = false
                        i += 6
                        continue
                    }
                    // Word boundaries are zero width, so they are not quantifiable and "\b*" is
                    // rejected.
                    if (next == 'B' || next == 'b') {
                        resetUnboundedChainIfPreviousAtomUnquantified(prevWasQuantifiable, prevWasGroupEnd, quantifiedAtomNeedsCaptureFastPath, prevQuantifiedAtom, prevQuantifiedAtomCount)
                        prevWasQuantifiable.value = false
                        prevWasGroupEnd.value = false
                        previousAtomIsBroad = false
                        i += 2
                        continue
                    }
                    // Any other letter escape, such as \p or \Q, is rejected. Non-letter escapes
                    // such as \. are kept as literals.
                    if ((isAsciiLetterChar(next)) && !"dDwWsSnrtf".contains(next)) return false
                    resetUnboundedChainIfPreviousAtomUnquantified(prevWasQuantifiable, prevWasGroupEnd, quantifiedAtomNeedsCaptureFastPath, prevQuantifiedAtom, prevQuantifiedAtomCount)
                    val isEscapeClass = "dDwWsS".contains(next)
                    val resolved = when (next) {
                        'n' -> '\n'
                        'r' -> '\r'
                        't' -> '\t'
                        'f' -> '\u000C'
                        else -> next
                    }
                    // Shorthand classes are recorded as "*", like '.' and bracket classes.
                    // Literals are recorded by their char.
                    recordBranchStart(groupStack, if (isEscapeClass) "*" else resolved.toString())
                    currentAtomKey = if (isEscapeClass) {
                        "\\$next"
                    } else if (isRegexSpaceChar(resolved)) {
                        "\\s"
                    } else {
                        "lit:$resolved"
                    }
                    prevWasQuantifiable.value = true
                    prevWasGroupEnd.value = false
                    // \D, \W and \S count as broad. The pending flag survives \s and the \n \r \t
                    // \f escapes, so whitespace cannot separate two broad runs.
                    previousAtomIsBroad = next == 'D' || next == 'W' || next == 'S'
                    if (!previousAtomIsBroad && !"snrtf".contains(next)) broadUnboundedQuantifierPending = false
                    i += 2
                }
                '[' -> {
                    resetUnboundedChainIfPreviousAtomUnquantified(prevWasQuantifiable, prevWasGroupEnd, quantifiedAtomNeedsCaptureFastPath, prevQuantifiedAtom, prevQuantifiedAtomCount)
                    var j = i + 1
                    var negated = false
                    if (j < pattern.length && pattern[j] == '^') {
                        negated = true
                        j++
                    }
                    // "[]" and "[^]" are rejected. A ']' right after the opener is not taken as a
                    // literal.
                    if (j < pattern.length && pattern[j] == ']') return false
                    var sawWhitespaceClass = false
                    var sawNonSpaceClass = false
                    var sawDigitClass = false
                    var sawNonDigitClass = false
                    var sawWordClass = false
                    var sawNonWordClass = false
                    var inClass = true
                    while (j < pattern.length && inClass) {
                        when (pattern[j]) {
                            '\\' -> {
                                if (j + 1 >= pattern.length) return false
                                val next = pattern[j + 1]
                                if (next == 'x') {
                                    if (j + 3 >= pattern.length || !isAsciiHexChar(pattern[j + 2]) || !isAsciiHexChar(pattern[j + 3])) return false
                                    j += 4
                                } else if (next == 'u') {
                                    if (j + 5 >= pattern.length || !isAsciiHexChar(pattern[j + 2]) || !isAsciiHexChar(pattern[j + 3]) || !isAsciiHexChar(pattern[j + 4]) || !isAsciiHexChar(pattern[j + 5])) return false
                                    j += 6
                                } else {
                                    if (isAsciiDigitChar(next) || (isAsciiLetterChar(next) && !"dDwWsSnrtf".contains(next))) return false
                                    when (next) {
                                        's' -> sawWhitespaceClass = true
                                        'S' -> sawNonSpaceClass = true
                                        'd' -> sawDigitClass = true
                                        'D' -> sawNonDigitClass = true
                                        'w' -> sawWordClass = true
                                        'W' -> sawNonWordClass = true
                                    }
                                    j += 2
                                }
                            }
                            '[' -> return false
                            ']' -> {
                                inClass = false
                                if (j == if (negated) i + 2 else i + 1) return false
                            }
                            '&' -> {
                                if (j + 1 < pattern.length && pattern[j + 1] == '&') return false
                                j++
                            }
                            '-' -> {
                                if (j + 1 < pattern.length && pattern[j + 1] == '-') return false
                                j++
                            }
                            '~' -> {
                                if (j + 1 < pattern.length && pattern[j + 1] == '~') return false
                                j++
                            }
                            else -> j++
                        }
                    }
                    // The pattern ended before the class was closed.
                    if (inClass) return false
                    // A class holding a shorthand and its complement, such as [\s\S], is treated
                    // as broad, the same as a negated class.
                    val hasDisjointShorthands = (sawWhitespaceClass && sawNonSpaceClass) || (sawDigitClass && sawNonDigitClass) || (sawWordClass && sawNonWordClass)
                    recordBranchStart(groupStack, "*")
                    // The key includes the brackets and the full class text, so only classes
                    // written identically compare equal.
                    currentAtomKey = "cls:" + pattern.substring(i, j + 1)
                    prevWasQuantifiable.value = true
                    prevWasGroupEnd.value = false
                    previousAtomIsBroad = hasDisjointShorthands || negated
                    if (!previousAtomIsBroad) broadUnboundedQuantifierPending = false
                    i = j + 1
                    continue
                }
                '(' -> {
                    resetUnboundedChainIfPreviousAtomUnquantified(prevWasQuantifiable, prevWasGroupEnd, quantifiedAtomNeedsCaptureFastPath, prevQuantifiedAtom, prevQuantifiedAtomCount)
                    var capturing = true
                    var isLookbehind = false
                    var j = i + 1
                    if (j < pattern.length && pattern[j] == '?') {
                        if (j + 1 >= pattern.length) return false
                        when (pattern[j + 1]) {
                            ':', '!' -> {
                                capturing = false
                                j += 2
                            }
                            '=' -> {
                                capturing = false
                                j += 2
                            }
                            '<' -> {
                                // "(?<" at the end of the pattern is rejected.
                                val nextNext = if (j + 2 < pattern.length) pattern[j + 2] else return false
                                when (nextNext) {
                                    '=', '!' -> {
                                        capturing = false
                                        isLookbehind = true
                                        j += 3
                                    }
                                    else -> {
                                        val nameEnd = pattern.indexOf('>', j + 2)
                                        if (nameEnd < 0) return false
                                        val name = pattern.substring(j + 2, nameEnd)
                                        // A group name must be a letter followed by letters or
                                        // digits.
                                        if (!Pattern.compile("^[A-Za-z][A-Za-z0-9]*$").matcher(name).matches()) return false
                                        j = nameEnd + 1
                                    }
                                }
                            }
                            else -> return false
                        }
                    }
                    if (capturing) captureGroupCount++
                    val parentLookbehind = groupStack.lastOrNull()?.isLookbehind == true
                    // The group is recorded as an atom of the parent's branch before its own frame
                    // is pushed.
                    recordBranchStart(groupStack, "*")
                    groupStack.add(RegexGroupFrame(isLookbehind || parentLookbehind, capturing))
                    // Nothing right after '(' can be quantified, so "(*" and "(?:+" fail at the
                    // quantifier checks.
                    prevWasQuantifiable.value = false
                    prevWasGroupEnd.value = false
                    previousAtomIsBroad = false
                    i = j
                    continue
                }
                ')' -> {
                    if (groupStack.isEmpty()) return false
                    val frame = groupStack.removeAt(groupStack.size - 1)
                    if (frame.branchCount > 1 && frame.currentBranchNeedsFirstToken) {
                        frame.hasInnerQuantifier = true
                        frame.hasAmbiguousBranchOverlap = true
                    }
                    // The flags are passed up to the enclosing group, so an outer quantifier also
                    // sees quantifiers nested two or more levels deep.
                    if (groupStack.isNotEmpty()) {
                        if (frame.hasInnerQuantifier) {
                            groupStack.last().hasInnerQuantifier = true
                        }
                        if (frame.hasAmbiguousBranchOverlap) {
                            groupStack.last().hasAmbiguousBranchOverlap = true
                        }
                    }
                    // Is true only if the token before ')' was quantifiable; when that token was
                    // itself a group end, the inner group's value is carried through.
                    quantifiedAtomNeedsCaptureFastPath.value = prevWasQuantifiable.value && (!prevWasGroupEnd.value || quantifiedAtomNeedsCaptureFastPath.value)
                    prevWasQuantifiable.value = true
                    lastGroupHasInnerQuantifier = frame.hasInnerQuantifier
                    lastGroupHasAmbiguousBranchOverlap = frame.hasAmbiguousBranchOverlap
                    prevWasGroupEnd.value = true
                    previousAtomIsBroad = false
                    i++
                    currentAtomKey = "grp"
                }
                '^', '$' -> {
                    // Anchors are not quantifiable, so "^*" is rejected.
                    resetUnboundedChainIfPreviousAtomUnquantified(prevWasQuantifiable, prevWasGroupEnd, quantifiedAtomNeedsCaptureFastPath, prevQuantifiedAtom, prevQuantifiedAtomCount)
                    prevWasQuantifiable.value = false
                    prevWasGroupEnd.value = false
                    previousAtomIsBroad = false
                    i++
                    continue
                }
                '.' -> {
                    resetUnboundedChainIfPreviousAtomUnquantified(prevWasQuantifiable, prevWasGroupEnd, quantifiedAtomNeedsCaptureFastPath, prevQuantifiedAtom, prevQuantifiedAtomCount)
                    recordBranchStart(groupStack, "*")
                    prevWasQuantifiable.value = true
                    prevWasGroupEnd.value = false
                    i++
                    currentAtomKey = "."
                    previousAtomIsBroad = true
                }
                '|' -> {
                    // An alternative that ends before any token (for example "(a|)") flags the
                    // group. A '|' at top level has no frame and only resets state.
                    groupStack.lastOrNull()?.let { frame ->
                        if (frame.currentBranchNeedsFirstToken) {
                            frame.hasInnerQuantifier = true
                            frame.hasAmbiguousBranchOverlap = true
                        }
                        frame.branchCount++
                        frame.currentBranchNeedsFirstToken = true
                    }
                    // Chains and pending broad runs never carry across '|'.
                    prevQuantifiedAtom.value = ""
                    prevQuantifiedAtomCount.value = 0
                    quantifiedAtomNeedsCaptureFastPath.value = false
                    prevWasQuantifiable.value = false
                    prevWasGroupEnd.value = false
                    previousAtomIsBroad = false
                    broadUnboundedQuantifierPending = false
                    i++
                    continue
                }
                // A closing brace outside a {n,m} quantifier is rejected.
                '}' -> return false
                '*', '+', '?', '{' -> {
                    var end = i + 1
                    val allowsRepeat: Boolean
                    val isVariableCount: Boolean
                    val isUnbounded: Boolean

                    if (ch == '{') {
                        // The match is anchored at i. A '{' that does not start {n}, {n,} or {n,m}
                        // is rejected.
                        val braceMatch = Regex("^\\{(\\d+)(?:,(\\d*))?\\}").find(pattern.substring(i)) ?: return false
                        if (!prevWasQuantifiable.value) return false
                        // toIntOrNull turns a digit run too large for Int into a rejection instead
                        // of an exception.
                        val minimum = braceMatch.groupValues[1].toIntOrNull() ?: return false
                        // Counts above 200 are rejected, as is a maximum below the minimum, for
                        // example {3,2}.
                        if (minimum > 200) return false
                        val hasComma = braceMatch.value.contains(',')
                        val maximumText = braceMatch.groupValues.getOrNull(2) ?: ""
                        if (!hasComma) {
                            // {n} is a fixed count. It repeats only when n >= 2, so {1} and {0}
                            // never trip the group-repeat rule.
                            allowsRepeat = minimum >= 2
                            isVariableCount = false
                            isUnbounded = false
                        } else if (maximumText.isEmpty()) {
                            isVariableCount = true
                            isUnbounded = true
                            allowsRepeat = true
                        } else {
                            val maximum = maximumText.toIntOrNull() ?: return false
                            if (maximum > 200 || maximum < minimum) return false
                            allowsRepeat = maximum >= 2
                            // {2,2} is fixed. {2,3} is variable, though still bounded.
                            isVariableCount = minimum != maximum
                            isUnbounded = false
                        }
                        end = i + braceMatch.value.length
                    } else {
                        if (!prevWasQuantifiable.value) return false
                        // '?' is variable but neither repeats nor is unbounded.
                        allowsRepeat = ch == '*' || ch == '+'
                        isUnbounded = ch == '*' || ch == '+'
                        isVariableCount = true
                    }

                    // A lazy '?' suffix is consumed. A possessive '+' or a second '*' right after
                    // a quantifier is rejected.
                    if (end < pattern.length) {
                        when (pattern[end]) {
                            '?' -> end++
                            '+', '*' -> return false
                        }
                    }
                    i = end

                    val frame = groupStack.lastOrNull()
                    // A variable count inside a lookbehind (own or inherited) is rejected. A
                    // repeating quantifier on a group that holds a variable-count quantifier or an
                    // empty alternative is also rejected. For example, "(a+)+" fails here, while
                    // "(a+)?" and "(a+){1}" pass because '?' and {1} do not allow repeats.
                    if (frame != null && frame.isLookbehind && isVariableCount ||
                        prevWasGroupEnd.value && allowsRepeat && (lastGroupHasInnerQuantifier || lastGroupHasAmbiguousBranchOverlap)
                    ) {
                        return false
                    }
                    if (isVariableCount) {
                        groupStack.lastOrNull()?.hasInnerQuantifier = true
                    }
                    if (isUnbounded) {
                        // An unbounded quantifier on the same atom key as the last recorded
                        // unbounded atom is rejected outright.
                        if (prevQuantifiedAtom.value.isNotEmpty() && prevQuantifiedAtom.value == currentAtomKey) return false
                        // Unless the two keys form a disjoint space pair, the chain grows. The
                        // count goes 1, 2, 3, and the fourth linked unbounded atom makes it 4 and
                        // is rejected.
                        if (prevQuantifiedAtom.value.isNotEmpty() && !areDisjointSpacePair(prevQuantifiedAtom.value, currentAtomKey)) {
                            if (++prevQuantifiedAtomCount.value > 3) return false
                        } else {
                            prevQuantifiedAtomCount.value = 1
                        }
                        prevQuantifiedAtom.value = currentAtomKey
                    } else {
                        // A bounded quantifier ends the chain of unbounded atoms.
                        prevQuantifiedAtom.value = ""
                        prevQuantifiedAtomCount.value = 0
                    }
                    // Two unbounded broad atoms are rejected unless a non-space atom, a bounded
                    // broad atom or '|' comes between them. For example, ".*\s*.*" fails because
                    // \s does not clear the pending flag. At most four unbounded broad atoms are
                    // allowed in total.
                    if (previousAtomIsBroad) {
                        if (isUnbounded) {
                            if (broadUnboundedQuantifierPending) return false
                            broadUnboundedQuantifierCount++
                            if (broadUnboundedQuantifierCount > 4) return false
                            broadUnboundedQuantifierPending = true
                        } else {
                            broadUnboundedQuantifierPending = false
                        }
                    }
                    // After a quantifier nothing is quantifiable, so stacked forms like "a*{2}"
                    // are rejected.
                    quantifiedAtomNeedsCaptureFastPath.value = false
                    prevWasQuantifiable.value = false
                    prevWasGroupEnd.value = false
                    previousAtomIsBroad = false
                    continue
                }
                else -> {
                    resetUnboundedChainIfPreviousAtomUnquantified(prevWasQuantifiable, prevWasGroupEnd, quantifiedAtomNeedsCaptureFastPath, prevQuantifiedAtom, prevQuantifiedAtomCount)
                    recordBranchStart(groupStack, ch.toString())
                    currentAtomKey = if (isRegexSpaceChar(ch)) "\\s" else "lit:$ch"
                    prevWasQuantifiable.value = true
                    prevWasGroupEnd.value = false
                    if (!isRegexSpaceChar(ch)) broadUnboundedQuantifierPending = false
                    previousAtomIsBroad = false
                    i++
                }
            }
        }
        // Unclosed groups fail here, and so does a pattern with no capturing group. A named group
        // counts as capturing.
        return groupStack.isEmpty() && captureGroupCount > 0
    }
}
