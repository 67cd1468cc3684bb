/*
 * Assembler text (.mca): what the code generator, AssemblerInputGenerator, the resource
 * generator and the code page generator write, read by asm.Assembler and its parse listeners.
 * An opcode is a mnemonic followed by the operands on its own line; the mnemonic is checked
 * by the assembler, not here. The assembler reports every ambiguity as an error, so each
 * choice here must be decided without one.
 */
grammar Asm;

@parser::members {
    /** True when the next token stands on the same line as the one before it. */
    private boolean onSameLine() {
        return _input.LT(1).getLine() == _input.LT(-1).getLine();
    }
}

program
    : ( permissions | data | code | extendedCode | debug | linktable | linenumbertable
      | resources | exceptions | settings )* EOF
    ;

permissions
    : PERMISSIONS symbol* END
    ;

data
    : DATA ( labeldef | classdef | stringdef | containerdef )* END
    ;

// label:  CLASSDEF  APPTYPE 8  EXTENDS @label ... fields ...  END
classdef
    : CLASSDEF appTypes PermissionRequired? extending? staticEntry? moduleIdentifier? parentEntry? fielddef* END
    ;

appTypes
    : APPTYPE IntNumber
    ;

extending
    : EXTENDS labelref
    ;

staticEntry
    : STATICENTRY symbol
    ;

moduleIdentifier
    : MODULEID symbol
    ;

parentEntry
    : PARENT symbol
    ;

// name flags KIND value;
fielddef
    : symbol flags=IntNumber ( classfield | methodfield | modulefield | numberfield | symbolfield
                             | stringfield | charfield | containerfield | nullfield ) SEMICOLON
    ;

classfield
    : CLASS labelref
    ;

methodfield
    : METHOD ( labelref | numbervalue )
    ;

modulefield
    : MODULE ( labelref | symbol )
    ;

numberfield
    : intfield
    | floatfield
    | longfield
    | doublefield
    | booleanfield
    ;

intfield
    : INT ( numbervalue | labelref )
    ;

floatfield
    : FLOAT floatLiteral
    ;

longfield
    : LONG numbervalue
    ;

doublefield
    : DOUBLE numbervalue
    ;

booleanfield
    : BOOLEAN numbervalue
    ;

symbolfield
    : SYMBOL symbol
    ;

stringfield
    : STRING labelref
    ;

charfield
    : CHAR numbervalue
    ;

containerfield
    : bytearrayfield
    | arrayfield
    | hashfield
    ;

bytearrayfield
    : BYTEARRAY labelref
    ;

arrayfield
    : ARRAY labelref
    ;

hashfield
    : HASH labelref
    ;

nullfield
    : NULL
    ;

stringdef
    : STRING stringvalue SEMICOLON
    ;

stringvalue
    : StringLiteral
    ;

// ARRAY 0x01 0x02 ...;
containerdef
    : ( BYTEARRAY | ARRAY | HASH ) integerLiteral+ SEMICOLON
    ;

bytedata
    : BYTES integerLiteral+ SEMICOLON
    ;

// BYTES <resource type> 0x.. 0x.. ;
resourcebytedata
    : BYTES integerLiteral HexNumber* SEMICOLON
    ;

numbervalue
    : MINUS? integerLiteral
    ;

settings
    : SETTINGS bytedata END
    ;

// EMBED a0.mbc;
embeddedBytedata
    : EMBED CacheFilename SEMICOLON
    ;

code
    : CODE ( labeldef | operation )* END
    ;

operation
    : opcode
    ;

// The operands stand on the mnemonic's line; a name on the next line starts the next operation.
opcode
    : Identifier ( {onSameLine()}? ( labelref
                                   | floatLiteral
                                   | numbervalue ( {onSameLine()}? ( numbervalue | symbol ) | {!onSameLine()}? )
                                   | symbol ( {onSameLine()}? symbol | {!onSameLine()}? ) )
                 | {!onSameLine()}? )
    ;

extendedCode
    : EXTENDEDCODE ( labeldef | operation )* END
    ;

debug
    : DEBUG ( labeldef | stringdef )* END
    ;

linenumbertable
    : LINENUM linenumbertableentry* END
    ;

// @pc @file @function line
linenumbertableentry
    : pc=labelref file=labelref function=labelref lineno=IntNumber
    ;

linktable
    : LINKTABLE linktableentry* END
    ;

// : module class
linktableentry
    : COLON module=symbol cls=symbol
    ;

resources
    : RESOURCES ( labeldef | symboltable | resourcebytedata | embeddedBytedata | stringdef )* END
    ;

symboltable
    : SYMBOLTABLE symboltablescope? symboltableentry* END
    ;

symboltableentry
    : symbol labelref
    ;

symboltablescope
    : BACKGROUND
    | GLANCE
    ;

exceptions
    : EXCEPTIONS exceptiontableentry* END
    ;

// @tryBegin @tryEnd @catchBegin
exceptiontableentry
    : trybegin=labelref tryend=labelref catchbegin=labelref
    ;

symbol
    : Identifier
    | keywords
    ;

labeldef
    : Iddef
    ;

labelref
    : Idref
    ;

integerLiteral
    : IntNumber
    | HexNumber
    | OctalNumber
    ;

floatLiteral
    : MINUS? ( FloatNumber | Infinity )
    | NaN
    ;

// Words of this grammar that may also name a symbol.
keywords
    : PERMISSIONS | DATA | CODE | EXTENDEDCODE | DEBUG | LINKTABLE | LINENUM | RESOURCES
    | EXCEPTIONS | SETTINGS | SYMBOLTABLE | BACKGROUND | GLANCE | END | CLASSDEF | APPTYPE
    | PermissionRequired | EXTENDS | STATICENTRY | MODULEID | PARENT | CLASS | METHOD | MODULE
    | INT | FLOAT | LONG | DOUBLE | BOOLEAN | SYMBOL | STRING | CHAR | BYTEARRAY | ARRAY
    | HASH | NULL | BYTES | EMBED | NaN | Infinity
    ;

// ---------------------------------------------------------------- lexer

PERMISSIONS         : 'PERMISSIONS';
DATA                : 'DATA';
CODE                : 'CODE';
EXTENDEDCODE        : 'EXTENDEDCODE';
DEBUG               : 'DEBUG';
LINKTABLE           : 'LINKTABLE';
LINENUM             : 'LINENUM';
RESOURCES           : 'RESOURCES';
EXCEPTIONS          : 'EXCEPTIONS';
SETTINGS            : 'SETTINGS';
SYMBOLTABLE         : 'SYMBOLTABLE';
BACKGROUND          : 'BACKGROUND';
GLANCE              : 'GLANCE';
END                 : 'END';
CLASSDEF            : 'CLASSDEF';
APPTYPE             : 'APPTYPE';
PermissionRequired  : 'PERMISSIONREQUIRED';
EXTENDS             : 'EXTENDS';
STATICENTRY         : 'STATICENTRY';
MODULEID            : 'MODULEID';
PARENT              : 'PARENT';
CLASS               : 'CLASS';
METHOD              : 'METHOD';
MODULE              : 'MODULE';
INT                 : 'INT';
FLOAT               : 'FLOAT';
LONG                : 'LONG';
DOUBLE              : 'DOUBLE';
BOOLEAN             : 'BOOLEAN';
SYMBOL              : 'SYMBOL';
STRING              : 'STRING';
CHAR                : 'CHAR';
BYTEARRAY           : 'BYTEARRAY';
ARRAY               : 'ARRAY';
HASH                : 'HASH';
NULL                : 'NULL';
BYTES               : 'BYTES';
EMBED               : 'EMBED';
NaN                 : 'NaN';
Infinity            : 'Infinity';

SEMICOLON           : ';';
COLON               : ':';
MINUS               : '-';

HexNumber           : '0' [xX] [0-9a-fA-F]+ [lL]?;
FloatNumber         : [0-9]+ '.' [0-9]+ ( [eE] [+-]? [0-9]+ )? [fFdD]?;
OctalNumber         : '0' [0-7]+ [lL]?;
IntNumber           : ( '0' | [1-9] [0-9]* ) [lL]?;

StringLiteral       : '"' ( '\\' . | ~["\\] )* '"';

// a0.mbc: a cached resource file in the cache folder
CacheFilename       : [a-zA-Z0-9_]+ '.mbc';

// label:, @label, and names such as globals/App/<init>, Toybox_Lang or <Foo_>>bar>
Iddef               : ID_CHAR+ ':';
Idref               : '@' ID_CHAR+;
Identifier          : [a-zA-Z_<>/$\u0080-\uFFFF] ID_CHAR*;
fragment ID_CHAR    : [a-zA-Z0-9_<>/$\u0080-\uFFFF];

WS                  : [ \t\r\n\f]+ -> skip;
