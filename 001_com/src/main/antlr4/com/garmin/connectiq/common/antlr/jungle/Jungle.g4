/*
 * Jungle: the project build files (*.jungle).
 *
 *   # comment
 *   project.manifest = manifest.xml
 *   project.typecheck = 2
 *   project.optimization = 2pz,disable-constant-folding
 *   base.sourcePath = .\**.mc
 *   base.lang.fre = resources-fre
 *   base.barrelPath = barrels/A.barrel;[barrels/B/monkey.jungle;barrels/B/more.jungle]
 *   base.MyBarrel.annotations = foo;bar
 *   fenix5 = $(base)
 *   fenix5.resourcePath = $(fenix5.resourcePath);resources-fenix5
 *
 * Line breaks are white space; a statement ends where the next one begins, and a path ends at
 * the first white space in it.
 * Rules stand in the order of the checked-in listener, tokens in the order of the numbers
 * the language server's completion and the folding code use (JungleCompletionItemBuilder,
 * FoldingRangeVisitor): 6 and 7, 29, 32 and 34 to 36 separate symbols, 9 to 20 are the
 * property keywords, 40 and 41 the strings. The characters that only stand inside paths fill
 * the other numbers.
 */
grammar Jungle;

@parser::members {
	/** True when the next token follows the previous one with no white space or comment between them. */
	private boolean adjacent() {
		Token previous = _input.LT(-1);
		return previous == null || previous.getStopIndex() + 1 == _input.LT(1).getStartIndex();
	}
}

program
    : instruction* EOF
    ;

instruction
    : lvalueId EQUALS rvalue
    | projectInstruction
    | qualifierInstruction
    ;

projectInstruction
    : PROJECT DOT ( MANIFEST EQUALS rvalue
                  | TYPECHECK EQUALS typecheckValue
                  | OPTIMIZATION EQUALS optimizationValue
                  )
    ;

qualifierInstruction
    : deviceId DOT ( fileProperty EQUALS rvalue
                   | annotationProperty EQUALS annotationValue
                   )
    ;

deviceId
    : ID
    ;

lvalueId
    : ID
    | keyword
    ;

language
    : ID
    ;

lvalue
    : lvalueId
    | deviceId DOT fileProperty
    | deviceId DOT annotationProperty
    | PROJECT DOT projectProperty
    ;

rvalue
    : value
    | OPENBRACKET value CLOSEBRACKET
    | list
    | OPENBRACKET list CLOSEBRACKET
    | listMixed
    ;

// A path or a name: tokens with no white space between them.
rvalueId
    : ( ID | NUMBER | keyword | DOT | SLASH | BACKSLASH | COLON | TILDE | AMPERSAND | MINUS
      | PLUS | AT | EXCLAMATION | PERCENT | QUOTE | OPENBRACE | CLOSEBRACE | CARET | BACKTICK
      )
      ( {adjacent()}?
        ( ID | NUMBER | keyword | DOT | SLASH | BACKSLASH | COLON | TILDE | AMPERSAND | MINUS
        | PLUS | AT | EXCLAMATION | PERCENT | QUOTE | OPENBRACE | CLOSEBRACE | CARET | BACKTICK
        )
      )*
    ;

value
    : lookup
    | rvalueId patternMatch?
    | STRING
    | STRINGPATTERN
    ;

valueMixed
    : value
    | OPENBRACKET value CLOSEBRACKET
    | OPENBRACKET list CLOSEBRACKET
    ;

list
    : value ( listNewline value )+
    ;

// A list of values and groups: listed after list, so a list without groups is a list.
listMixed
    : valueMixed ( listNewline valueMixed )+
    ;

listNewline
    : SEMICOLON
    ;

// $(name), with text joined before and after it: pre$(name)post, "pre"$(name)"post",
// $(name)/**.mc, $(name)"/**.mc"
lookup
    : ( startId=rvalueId | startString=STRING )?
      DOLLAR LPAREN lvalue RPAREN
      ( {adjacent()}? endId=rvalueId patternMatch? | endString=STRING | STRINGPATTERN )?
    ;

annotationValue
    : annotation
    | annotationList
    ;

annotationId
    : ID
    | STRING
    ;

annotation
    : annotationId
    | lookup
    ;

annotationList
    : annotation ( listNewline annotation )+
    ;

fileProperty
    : SOURCEPATH
    | RESOURCEPATH
    | BARRELPATH
    | PERSONALITY
    | LANG ( DOT language )?
    ;

annotationProperty
    : EXCLUDEANNOTATIONS
    | barrel DOT barrelAnnotationProperty
    ;

barrel
    : ID
    ;

projectProperty
    : MANIFEST
    | TYPECHECK
    | OPTIMIZATION
    ;

barrelAnnotationProperty
    : ANNOTATIONS
    ;

// * matches the files of a folder, ** those of its subfolders too
patternMatch
    : PATTERN pattern
    ;

pattern
    : ID? fileExtension
    ;

typecheckValue
    : typecheckLevel
    | typecheckId
    | STRING
    ;

typecheckLevel
    : NUMBER
    ;

typecheckId
    : ID
    ;

optimizationValue
    : optimizationId
    | STRING
    ;

optimizationLevel
    : NUMBER
    ;

optimizationPZLevel
    : ID
    ;

optimizationEnableDisable
    : ID
    ;

// 2, 2pz, pz, enable-<id>, each followed by ,enable-<id> or ,disable-<id>
optimizationId
    : ( optimizationLevel | optimizationPZLevel | optimizationEnableDisable )
      ( COMMA optimizationEnableDisable )*
    ;

fileExtension
    : DOT ( ID | keyword )
    ;

keyword
    : PROJECT
    | MANIFEST
    | TYPECHECK
    | OPTIMIZATION
    | LANG
    | SOURCEPATH
    | EXCLUDEANNOTATIONS
    | RESOURCEPATH
    | BARRELPATH
    | ANNOTATIONS
    | PERSONALITY
    ;

DOLLAR              : '$' ;     // 1
COMMA               : ',' ;
PATTERN             : '**' | '*' ;
COLON               : ':' ;
TILDE               : '~' ;
DOT                 : '.' ;     // 6
SEMICOLON           : ';' ;     // 7
AMPERSAND           : '&' ;

PROJECT             : 'project' ;   // 9
MANIFEST            : 'manifest' ;
TYPECHECK           : 'typecheck' ;
OPTIMIZATION        : 'optimization' ;
LANG                : 'lang' ;
SOURCEPATH          : 'sourcePath' ;
EXCLUDEANNOTATIONS  : 'excludeAnnotations' ;    // 15
RESOURCEPATH        : 'resourcePath' ;
MINUS               : '-' ;
BARRELPATH          : 'barrelPath' ;
ANNOTATIONS         : 'annotations' ;   // 19
PERSONALITY         : 'personality' ;   // 20

SLASH               : '/' ;     // 21
BACKSLASH           : '\\' ;
PLUS                : '+' ;
AT                  : '@' ;
EXCLAMATION         : '!' ;
PERCENT             : '%' ;
NUMBER              : [0-9]+ ;  // 27
ID                  : [a-zA-Z_0-9\u0080-\ufffe] [a-zA-Z_0-9\-\u0080-\ufffe]* ;
OPENBRACKET         : '[' ;     // 29
QUOTE               : '\'' ;
OPENBRACE           : '{' ;
CLOSEBRACKET        : ']' ;     // 32
CLOSEBRACE          : '}' ;
EQUALS              : '=' ;     // 34
LPAREN              : '(' ;
RPAREN              : ')' ;
CARET               : '^' ;
BACKTICK            : '`' ;
WS                  : [ \t\r\n\f]+ -> channel(HIDDEN) ;
// A string with * in it is a pattern: "source/**.mc"
STRINGPATTERN       : '"' ( ~["\\*] | '\\' . )* '*' '*'? ( ~["\\*] | '\\' . )* '"' ;   // 40
STRING              : '"' ( ~["\\] | '\\' . )* '"' ;  // 41
COMMENT             : '#' ~[\r\n]* -> skip ;
