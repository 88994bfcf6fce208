/*
 * Holds the fixed tables behind letter choice: three arrays indexed by the same language number,
 * so index 2 names Hindi, points at its font asset and holds its letters. Finger sizes are kept as
 * strings, one per choice offered in a list.
 */
package com.zalvedex.abcguru;

/**
 * Languages and their alphabets. Each letter is a char[] because a letter can take several chars,
 * like a Devanagari conjunct; the chars also make the letter's trace and sound file names.
 */
public class Consts {
	// language index 1 is the default
	public static final String mLanguages[] = {"English (small)", "English (capital)", "Hindi", "Tamil"};

	// asset path of each language's font, null for the default font
	public static final String mFonts[] = {null, null, "fonts/Lohit-Devanagari.ttf", "fonts/Lohit-Tamil.ttf"};

	/**
	 * Indexed as [language][letter][char]; the English alphabets have 26 letters, Hindi 49 and
	 * Tamil 31, so a letter index valid in one language can be past the end of another.
	 */
	public static final char mAlphabets[][][] = {
		{	// english small letters
			{'a'}, {'b'}, {'c'}, {'d'}, {'e'}, {'f'}, {'g'}, {'h'}, {'i'}, {'j'}, {'k'}, {'l'}, {'m'},
			{'n'}, {'o'}, {'p'}, {'q'}, {'r'}, {'s'}, {'t'}, {'u'}, {'v'}, {'w'}, {'x'}, {'y'}, {'z'}
		},
		{	// english capital letters
			{'A'}, {'B'}, {'C'}, {'D'}, {'E'}, {'F'}, {'G'}, {'H'}, {'I'}, {'J'}, {'K'}, {'L'}, {'M'},
			{'N'}, {'O'}, {'P'}, {'Q'}, {'R'}, {'S'}, {'T'}, {'U'}, {'V'}, {'W'}, {'X'}, {'Y'}, {'Z'}
		},
		{	// hindi: vowels, consonants and the conjuncts ksha, tra, gya
			{'अ'}, {'आ'}, {'इ'}, {'ई'}, {'उ'}, {'ऊ'}, {'ऋ'}, {'ए'}, {'ऐ'}, {'ओ'}, {'औ'}, {'अ', 'ं'},
			{'अ', 'ः'}, {'क'}, {'ख'}, {'ग'}, {'घ'}, {'ङ'}, {'च'}, {'छ'}, {'ज'}, {'झ'}, {'ञ'}, {'ट'},
			{'ठ'}, {'ड'}, {'ढ'}, {'ण'}, {'त'}, {'थ'}, {'द'}, {'ध'}, {'न'}, {'प'}, {'फ'}, {'ब'}, {'भ'},
			{'म'}, {'य'}, {'र'}, {'ल'}, {'व'}, {'श'}, {'ष'}, {'स'}, {'ह'}, {'क', '\u094D', 'ष'},
			{'त', '\u094D', 'र'}, {'ज', '\u094D', 'ञ'}
		},
		{	// tamil: vowels, aytham and consonants
			{'அ'}, {'ஆ'}, {'இ'}, {'ஈ'}, {'உ'}, {'ஊ'}, {'எ'}, {'ஏ'}, {'ஐ'}, {'ஒ'}, {'ஓ'}, {'ஔ'}, {'ஃ'},
			{'க'}, {'ங'}, {'ச'}, {'ஞ'}, {'ட'}, {'ண'}, {'த'}, {'ந'}, {'ப'}, {'ம'}, {'ய'}, {'ர'}, {'ல'},
			{'வ'}, {'ழ'}, {'ள'}, {'ற'}, {'ன'}
		}
	};

	// stroke widths; index 1 is the default and matches AbcView's own width of 10
	public static final String mFingerSizes[] = {"5", "10", "15", "20", "30"};
}
