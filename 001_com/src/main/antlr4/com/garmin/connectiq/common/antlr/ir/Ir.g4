/*
 * The compiler's textual intermediate representation (.mir): what the front end
 * (SyntaxAnalyzer and the monkeyc visitors) writes for each source file and what
 * ProjectIrWriter writes for api.mir. Read back by SemanticAnalyzer (topLevel,
 * function) and walked by the compiler2.ir.visitors.
 */
grammar Ir;

// ---------------------------------------------------------------- declarations

topLevel
    : moduleStatements* EOF
    ;

// [ @file = "a.mc"; @line = 3; @symbol_vardef = [x,3,4,5]; background = true; ]
properties
    : ( LBRACKET property* RBRACKET )+
    ;

property
    : AT? prop=propertyName EQUALS ( propertyValueArray | propertyValue ) SEMICOLON
    ;

// symbol_param<0>_type<0>, annotation_<hash>, line, file
propertyName
    : keywordName ( LESS intNumber GREATER keywordName? )*
    ;

propertyValue
    : ~( SEMICOLON | LBRACKET | RBRACKET )+
    ;

propertyValueArray
    : LBRACKET ~( SEMICOLON | LBRACKET | RBRACKET )* RBRACKET
    ;

typedecl
    : TYPEDEF name typedef SEMICOLON
    ;

typedef
    : AS polyType
    ;

polyType
    : type ( OR type )*
    ;

type
    : nullType
    | voidType
    | arrayType
    | concreteType
    | dictionaryType
    | interfaceType
    | callbackType
    | tupleType
    ;

dictionaryType
    : BEGIN ( dictionaryKeyTypePair ( COMMA dictionaryKeyTypePair )* )? END
    ;

dictionaryKeyTypePair
    : value typedef
    ;

// Array<Number>, Dictionary<String, Number>
arrayType
    : moduleId LESS keyType=polyType ( COMMA valueType=polyType )? GREATER
    ;

concreteType
    : moduleId
    ;

// interface { var x as Number; function f(a as Number) as Void; }, or has { ... }
interfaceType
    : ( INTERFACE | HAS ) BEGIN interfaceEntry* END
    ;

interfaceEntry
    : VAR name typedef? SEMICOLON
    | functionSignature SEMICOLON
    ;

// (callback(a as Number) as Void)
callbackType
    : LPAREN CALLBACK LPAREN ( nameTypePair ( COMMA nameTypePair )* )? RPAREN typedef? RPAREN
    ;

nullType
    : NULLTYPE
    ;

voidType
    : VOID
    ;

tupleType
    : LBRACKET ( polyType ( COMMA polyType )* )? RBRACKET
    ;

classVisibilityLevels
    : PUBLIC
    | PROTECTED
    | PRIVATE
    | HIDDEN_
    ;

// using Toybox.Lang as :L;
usingdef
    : USING usingModule=moduleId ( AS aliasName=symbol )? SEMICOLON
    ;

importdef
    : IMPORT importModule=moduleId SEMICOLON
    ;

aliasdef
    : ALIAS fromName=name AS toName=name SEMICOLON
    ;

// $.Toybox.Lang, self.Foo, Lang.Number
moduleId
    : moduleId DOT name
    | BLING
    | self
    | name
    ;

classDefinition
    : CLASS classname=name ( EXTENDS superclass=moduleId )? BEGIN classStatements* END
    ;

classStatements
    : ( comments+=DOXYCOMMENT )* prop=properties? visibility=classVisibilityLevels? STATIC? statement=classStatement
    ;

classStatement
    : classDefinition
    | varDefinition
    | constDefinition
    | enumdef
    | function
    | initFunction
    | typedecl
    | usingdef
    | importdef
    | aliasdef
    ;

moduleDefinition
    : MODULE modulename=name BEGIN moduleStatements* END
    ;

moduleStatements
    : ( comments+=DOXYCOMMENT )* prop=properties? statement=moduleStatement
    ;

moduleStatement
    : moduleDefinition
    | classDefinition
    | varDefinition
    | constDefinition
    | enumdef
    | function
    | initFunction
    | typedecl
    | usingdef
    | importdef
    | aliasdef
    ;

varDefinition
    : VAR vname=name typedef? ( EQUALS val=value? )? SEMICOLON
    ;

constDefinition
    : CONST cname=name typedef? ( EQUALS val=value? )? SEMICOLON
    ;

// An entry whose initializer is an expression is written as "A = " with no value.
enumdef
    : ENUM id=name? BEGIN enumDeclaration* END
    ;

enumDeclaration
    : ( comments+=DOXYCOMMENT )* prop=properties? id=name ( EQUALS initializer=enumValue? )? COMMA?
    ;

enumValue
    : number
    | string
    | character
    | bool
    | symbol
    | nullValue
    ;

functionSignature
    : FUNCTION functionName=name LPAREN ( nameTypePair ( COMMA nameTypePair )* )? RPAREN typedef?
    ;

function
    : NATIVE? functionSignature ( BEGIN functionStatement* END | SEMICOLON )
    ;

initFunction
    : INIT BEGIN functionStatement* END
    ;

nameTypePair
    : argName=name argType=typedef?
    ;

// ---------------------------------------------------------------- function bodies

functionStatement
    : assignment SEMICOLON
    | call SEMICOLON
    | creation SEMICOLON
    | branch SEMICOLON
    | returnStatement SEMICOLON
    | jsrReturnStatement SEMICOLON
    | throwStatement SEMICOLON
    | stackOperation SEMICOLON
    | exceptionInfo SEMICOLON
    | forLoopInfo SEMICOLON
    | whileLoopInfo SEMICOLON
    | switchInfo SEMICOLON
    | symbolInfo SEMICOLON
    | labelDefinition
    | fileInfo
    | localScope
    ;

assignment
    : result=regdef EQUALS assignmentType
    | memoryModifyingOperation
    ;

assignmentType
    : call
    | localDefinition
    | localAccess
    | objectMemberAccess
    | moduleAccess
    | arrayAccess
    | arrayAssignmentStatement
    | involatileOp
    | singleArgumentOp
    | creation
    | typeCast
    | stackDuplication
    | phi
    | value
    ;

memoryModifyingOperation
    : localAssignmentStatement
    | objectMemberAssignmentStatement
    | arrayAssignmentStatement
    ;

// newa 3 Number, newa Number %tmp.1, newba 2, newd 2, newc %tmp.3 (%tmp.4)
creation
    : cop=( NEWA | NEWBA | NEWD | NEWC ) initialTypePrefix=type? value initialType=type? ( LPAREN callArgsList? RPAREN )?
    ;

// phi [%tmp.1 @a] [%tmp.2 @b]
phi
    : PHI ( LBRACKET regdef labelReference RBRACKET )+
    ;

// as %tmp.1 Number or Null, as %tmp.1 { (Number) && (String) }
typeCast
    : AS value ( polyType | BEGIN typeCastExpression END )
    ;

typeCastExpression
    : LPAREN typeCastExpression RPAREN
    | EXCLAMATION typeCastExpression
    | typeCastExpression DOUBLEAMPERSAND typeCastExpression
    | typeCastExpression DOUBLEPIPE typeCastExpression
    | type
    ;

involatileOp
    : operation=op left=value right=value
    ;

singleArgumentOp
    : operation=singleOp arg=value
    ;

localDefinition
    : LOCAL
    ;

localAccess
    : LGETV regdef
    ;

localAssignmentStatement
    : LPUTV local=regdef value
    ;

// getv %tmp.1 :foo, getv function ? self :foo
objectMemberAccess
    : GETV FUNCTION? QUESTION? obj=regdef arg=valueIndexArgument
    ;

objectMemberAssignmentStatement
    : PUTV obj=regdef arg=valueIndexArgument DUP? val=regdef
    ;

moduleAccess
    : GETM moduleId
    ;

stackOperation
    : sop=PUSH obj=regdef
    | sop=POP
    ;

stackDuplication
    : DUP obj=regdef
    ;

valueIndexArgument
    : regdef
    | symbol
    ;

arrayAccess
    : AGETV obj=regdef arg=arrayIndexArgument
    ;

arrayAssignmentStatement
    : APUTV obj=regdef arg=arrayIndexArgument DUP? val=value
    ;

arrayIndexArgument
    : value
    ;

returnStatement
    : RET value
    ;

jsrReturnStatement
    : JSRRET
    ;

throwStatement
    : THROW regdef
    ;

// [ "a.mc" 12 4 ], and [ "a.mc" 12:4 ] as FileInfo prints it
fileInfo
    : LBRACKET filename=STRING lineNo=INTNUMBER ( COLON? position=INTNUMBER )? RBRACKET
    ;

// [ "scope_start" "scope_stop" ]
localScope
    : LBRACKET start=STRING end=STRING RBRACKET
    ;

// try @begin @end @catch @finally
exceptionInfo
    : TRY tryLabel=labelReference tryEndLabel=labelReference catchLabel=labelReference finallyLabel=labelReference
    ;

forLoopInfo
    : FOR testLabel=labelReference incrLabel=labelReference endLabel=labelReference
    ;

whileLoopInfo
    : WHILE testLabel=labelReference endLabel=labelReference
    ;

switchInfo
    : SWITCH expression=regdef endLabel=labelReference
    ;

// symbol [ foo %tmp.3 12 4 9 const ]
symbolInfo
    : SYMBOL LBRACKET symbolName regdef lineNo=INTNUMBER posStart=INTNUMBER posEnd=INTNUMBER CONST? RBRACKET
    ;

symbolName
    : ~( LBRACKET | RBRACKET | REGISTER | QUESTION )+
    ;

callArgsList
    : value ( COMMA value )*
    ;

// invoke %tmp.1 %tmp.2(%tmp.3, %tmp.4)
call
    : INVOKE obj=regdef func=regdef LPAREN callArgsList? RPAREN
    ;

branch
    : branchTypes regdef labelReference
    | GOTO BREAK? labelReference
    | JSR labelReference
    ;

branchTypes
    : BT
    | BF
    ;

labelReference
    : AT name
    ;

labelDefinition
    : name COLON
    ;

// ---------------------------------------------------------------- operations and values

op
    : nonCommutativeOp
    | commutativeOp
    ;

nonCommutativeOp
    : SUB | DIV | MOD | SHL | SHR | LT | LTE | GT | GTE | ISA | CANHAZPLZ
    ;

commutativeOp
    : ADD | MUL | AND | OR | XOR | BITAND | BITOR | EQ | NE
    ;

singleOp
    : NOT
    | COMPL
    ;

value
    : CONST symbol
    | symbol
    | number
    | string
    | character
    | bool
    | nullValue
    | exception
    | regdef
    ;

self
    : SELF
    ;

symbol
    : COLON keywordName
    ;

bool
    : TRUE
    | FALSE
    ;

number
    : signValue=sign? ( hexNumber | octalNumber | floatNumber | intNumber )
    ;

sign
    : PLUS
    | MINUS
    ;

intNumber
    : INTNUMBER
    ;

floatNumber
    : FLOATNUMBER
    ;

octalNumber
    : OCTALNUMBER
    ;

hexNumber
    : HEXNUMBER
    ;

string
    : STRING
    ;

character
    : CHARACTER
    ;

// %tmp.1, %x.2, %self, ?, self
regdef
    : regname=REGISTER
    | QUESTION
    | self
    ;

nullValue
    : NULL
    ;

exception
    : EXCEPTION
    ;

// Any word, Monkey C keywords included (symbols, annotation names).
keywordName
    : name
    | monkeyCKeywords
    ;

// Identifiers: Monkey C names, which may match the IR's own words.
name
    : ID
    | keywords
    ;

monkeyCKeywords
    : MODULE | CLASS | EXTENDS | FUNCTION | VAR | CONST | ENUM | USING | IMPORT | ALIAS | AS
    | STATIC | NATIVE | PUBLIC | PROTECTED | PRIVATE | HIDDEN_ | INTERFACE | HAS | OR | AND
    | TRUE | FALSE | NULL | SELF | NULLTYPE | VOID | BREAK | THROW | TRY | FOR | WHILE | SWITCH
    ;

keywords
    : TYPEDEF | CALLBACK | LOCAL | EXCEPTION | LGETV | LPUTV | GETV | PUTV | GETM | AGETV | APUTV
    | DUP | PUSH | POP | INVOKE | NEWA | NEWBA | NEWC | NEWD | PHI | BT | BF | GOTO | JSR
    | JSRRET | RET | SYMBOL | ADD | SUB | MUL | DIV | MOD | SHL | SHR | XOR | BITAND | BITOR
    | EQ | NE | LT | LTE | GT | GTE | ISA | CANHAZPLZ | NOT | COMPL
    ;

// ---------------------------------------------------------------- lexer

MODULE      : 'module';
CLASS       : 'class';
EXTENDS     : 'extends';
FUNCTION    : 'function';
VAR         : 'var';
CONST       : 'const';
ENUM        : 'enum';
TYPEDEF     : 'type';
USING       : 'using';
IMPORT      : 'import';
ALIAS       : 'alias';
AS          : 'as';
STATIC      : 'static';
NATIVE      : 'native';
PUBLIC      : 'public';
PROTECTED   : 'protected';
PRIVATE     : 'private';
HIDDEN_      : 'hidden';
INTERFACE   : 'interface';
HAS         : 'has';
CALLBACK    : 'callback';
NULLTYPE    : 'Null';
VOID        : 'Void';
TRUE        : 'true';
FALSE       : 'false';
NULL        : 'null';
SELF        : 'self';
INIT        : '<init>';

LOCAL       : 'local';
EXCEPTION   : 'exception';
LGETV       : 'lgetv';
LPUTV       : 'lputv';
GETV        : 'getv';
PUTV        : 'putv';
GETM        : 'getm';
AGETV       : 'agetv';
APUTV       : 'aputv';
DUP         : 'dup';
PUSH        : 'push';
POP         : 'pop';
INVOKE      : 'invoke';
NEWA        : 'newa';
NEWBA       : 'newba';
NEWC        : 'newc';
NEWD        : 'newd';
PHI         : 'phi';
BT          : 'bt';
BF          : 'bf';
GOTO        : 'goto';
BREAK       : 'break';
JSR         : 'jsr';
JSRRET      : 'jsrret';
RET         : 'ret';
THROW       : 'throw';
TRY         : 'try';
FOR         : 'for';
WHILE       : 'while';
SWITCH      : 'switch';
SYMBOL      : 'symbol';

ADD         : 'add';
SUB         : 'sub';
MUL         : 'mul';
DIV         : 'div';
MOD         : 'mod';
SHL         : 'shl';
SHR         : 'shr';
XOR         : 'xor';
BITAND      : 'bitand';
BITOR       : 'bitor';
AND         : 'and';
OR          : 'or';
EQ          : 'eq';
NE          : 'ne';
LT          : 'lt';
LTE         : 'lte';
GT          : 'gt';
GTE         : 'gte';
ISA         : 'isa';
CANHAZPLZ   : 'canhazplz';
NOT         : 'not';
COMPL       : 'compl';

BEGIN           : '{';
END             : '}';
LPAREN          : '(';
RPAREN          : ')';
LBRACKET        : '[';
RBRACKET        : ']';
LESS            : '<';
GREATER         : '>';
SEMICOLON       : ';';
COLON           : ':';
COMMA           : ',';
DOT             : '.';
EQUALS          : '=';
AT              : '@';
BLING           : '$';
QUESTION        : '?';
EXCLAMATION     : '!';
DOUBLEAMPERSAND : '&&';
DOUBLEPIPE      : '||';
PLUS            : '+';
MINUS           : '-';

HEXNUMBER   : '0' [xX] [0-9a-fA-F]+ [lL]?;
FLOATNUMBER
    : [0-9]* '.' [0-9]+ EXPONENT? [fFdD]?
    | [0-9]+ EXPONENT [fFdD]?
    | [0-9]+ [fFdD]
    ;
OCTALNUMBER : '0' [0-7]+ [lL]?;
INTNUMBER   : ( '0' | [1-9] [0-9]* ) [lL]?;
fragment EXPONENT : [eE] [+-]? [0-9]+;

STRING      : '"' ( '\\' . | ~["\\\r\n] )* '"';
CHARACTER   : '\'' ( '\\' ~[\r\n]+? | ~['\\\r\n] ) '\'';

REGISTER    : '%' [a-zA-Z0-9_.<>\u0080-\uFFFF]+;
ID          : [a-zA-Z_\u0080-\uFFFF] [a-zA-Z0-9_\u0080-\uFFFF]*;

DOXYCOMMENT : '//!' ~[\r\n]*;
COMMENT     : '/*' .*? '*/' -> skip;
LINECOMMENT : '//' ~[\r\n]* -> skip;
WS          : [ \t\r\n\f]+ -> skip;
