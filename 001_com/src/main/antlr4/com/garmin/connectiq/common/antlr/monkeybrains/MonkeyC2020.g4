/*
 * Monkey C source (.mc).
 *
 * Parser rules stand in the order of MonkeyC2020Listener: the language server reads raw rule
 * indices (e.g. 86 invocation). Token types are fixed by the order below: the 30 literals used
 * only in parser rules become the implicit tokens 1-30 ('or' first), the lexer rules follow from
 * 31 ('class') to 105 (character literal). MonkeyCCompletionBuilder lists the numbers the code
 * relies on.
 */
grammar MonkeyC2020;

program
    : moduleDeclaration* EOF
    ;

typedef
    : TYPEDEF name=symbolDeclaration typedecl SEMICOLON
    ;

typedecl
    : AS polyType
    ;

returndecl
    : AS VOID
    | typedecl
    ;

typedeclSuffix
    : 'or' (NULLTYPE | monkeyType) typedeclSuffix?
    ;

polyType
    : NULLTYPE typedeclSuffix?
    | monkeyType (QUESTION | typedeclSuffix)?
    ;

monkeyType
    : collectionType
    | concreteType
    | dictionaryType
    | interfaceType
    | methodType
    | tupleType
    ;

dictionaryType
    : BEGIN (dictionaryKeyTypePair (COMMA dictionaryKeyTypePair)* COMMA?)? END
    ;

dictionaryKeyTypePair
    : keyType=dictionaryKeyType typedecl
    ;

dictionaryKeyType
    : symbolConstant
    | string
    ;

collectionType
    : moduleId LESSTHAN keyType=polyType (COMMA valueType=polyType)? GREATERTHAN
    ;

concreteType
    : moduleId
    ;

interfaceType
    : INTERFACE BEGIN interfaceEntry* END
    ;

interfaceEntry
    : FUNCTION functionSignature SEMICOLON
    | VAR name=interfaceVarName typedecl? SEMICOLON
    ;

interfaceVarName
    : symbol
    ;

methodType
    : METHOD LPAREN paramDecl RPAREN returndecl?
    ;

tupleType
    : OPENBRACKET polyType (COMMA polyType)* CLOSEBRACKET
    ;

visibilityLevels
    : PUBLIC
    | PROTECTED
    | PRIVATE
    | HIDDENKW
    | STATIC
    | NATIVE
    ;

annotations
    : LPAREN annotation+ RPAREN
    ;

annotation
    : COLON annotationId
    ;

annotationId
    : symbolrefId
    ;

moduleDeclaration
    : annotations? NATIVE? (moduledef | classdef | functiondef | variabledef | enumdef | usingdef | importdef | typedef | aliasdef)
    ;

moduledef
    : MODULE id=symbolDeclaration BEGIN moduleDeclaration* END
    ;

classDeclaration
    : annotations? (flags=visibilityLevels)* (classdef | functiondef | variabledef | enumdef | usingdef | importdef | typedef | aliasdef)
    ;

classdef
    : CLASS id=symbolDeclaration (EXTENDS extendsValue=extendsId)? BEGIN classDeclaration* END
    ;

extendsId
    : selfModuleId
    ;

enumDeclaration
    : annotations? id=symbolDeclaration (ASSIGN initializer=variabledefInitializers)?
    ;

enumdef
    : ENUM id=symbolDeclaration? BEGIN (enumDeclaration (COMMA enumDeclaration)* COMMA?)? END
    ;

functiondef
    : FUNCTION functionSignature (codeBlock | SEMICOLON)
    ;

functionSignature
    : id=functionName LPAREN paramDecl RPAREN returndecl?
    ;

functionName
    : symbol
    ;

paramDecl
    : (paramDeclPair (COMMA paramDeclPair)*)?
    ;

paramDeclPair
    : arg=localSymbolDeclaration argType=typedecl?
    ;

variabledef
    : (type=VAR | type=CONST) variabledefPair (COMMA variabledefPair)* SEMICOLON
    ;

variabledefPair
    : id=symbolDeclaration typedecl? (ASSIGN initializer=variabledefInitializers)?
    ;

// Plain constants first; anything else is an expression.
variabledefInitializers
    : number
    | string
    | character
    | bool
    | nullReference
    | symbolConstant
    | expression
    ;

usingdef
    : USING usingModule=importId (AS name=symbolDeclaration)? SEMICOLON
    ;

importdef
    : IMPORT importModule=importId SEMICOLON
    ;

importId
    : moduleId
    ;

aliasdef
    : ALIAS fromName=symbolReference PERIOD toName=symbolDeclaration SEMICOLON
    ;

selfModuleId
    : moduleId
    | self (PERIOD symbolReference)*
    ;

moduleId
    : (BLING PERIOD)? symbolReference (PERIOD symbolReference)*
    ;

statement
    : varDeclaration SEMICOLON
    | assignment SEMICOLON
    | procedureCall
    | ifStatement
    | whileStatement
    | doStatement
    | forStatement
    | switchStatement
    | tryStatement
    | throwStatement
    | returnStatement
    | breakStatement
    | continueStatement
    ;

assignment
    : lvalue (op=assignmentOperator expression | incrDecr)
    | incrDecr lvalue
    ;

assignmentOperator
    : ASSIGN
    | '+='
    | '-='
    | '*='
    | '/='
    | '%='
    | '&='
    | '|='
    | '^='
    | '<<='
    | '>>='
    ;

incrDecr
    : INCREMENT
    | DECREMENT
    ;

// A call is part of an lvalue only when more follows (non-greedy): in "new A.B(x)" the
// arguments belong to objectCreation.
lvalue
    : (BLING PERIOD)? symbolReference invocation?? typedecl? lvalueExtension?
    | objectCreation typedecl? lvalueExtension?
    | self typedecl? lvalueExtension?
    ;

lvalueExtension
    : PERIOD symbolReference invocation?? lvalueExtension?
    | OPENBRACKET expression CLOSEBRACKET lvalueExtension?
    ;

procedureCall
    : expression SEMICOLON
    ;

varDeclaration
    : VAR varDef (COMMA varDef)*
    ;

varDef
    : id=localSymbolDeclaration typedecl? (ASSIGN expression)?
    ;

ifStatement
    : IF LPAREN expression RPAREN ifCase=codeBlock (ELSE (elseIfCase=ifStatement | elseCase=codeBlock))?
    ;

whileStatement
    : WHILE LPAREN expression RPAREN whileCode=codeBlock
    ;

doStatement
    : DO whileCode=codeBlock WHILE LPAREN expression RPAREN SEMICOLON
    ;

forStatement
    : FOR LPAREN initialize=forInitialize? SEMICOLON test=expression? SEMICOLON increment=forIncrement? RPAREN forCode=codeBlock
    ;

forInitialize
    : varDeclaration
    | assignment (COMMA assignment)*
    ;

forIncrement
    : assignment (COMMA assignment)*
    ;

breakStatement
    : BREAK SEMICOLON
    ;

continueStatement
    : CONTINUE SEMICOLON
    ;

switchStatement
    : SWITCH LPAREN expression RPAREN BEGIN caseStatement* END
    ;

caseStatement
    : CASE (INSTANCEOF lvalue | expression) COLON caseStmt=statementSequence
    | DEFAULT COLON caseStmt=statementSequence
    ;

statementSequenceEntry
    : codeBlock
    | statement
    ;

statementSequence
    : statementSequenceEntry*
    ;

returnStatement
    : RETURN expression? SEMICOLON
    ;

tryStatement
    : tryBlock catchTypeBlock* catchBlock? finallyBlock?
    ;

tryBlock
    : TRY codeBlock
    ;

catchTypeBlock
    : CATCH LPAREN localSymbolDeclaration INSTANCEOF exceptionId RPAREN codeBlock
    ;

exceptionId
    : selfModuleId
    ;

catchBlock
    : CATCH LPAREN localSymbolDeclaration RPAREN codeBlock
    ;

finallyBlock
    : FINALLY codeBlock
    ;

throwStatement
    : THROW (lvalue | creation) SEMICOLON
    ;

codeBlock
    : BEGIN statementSequence END
    ;

// Operators bind from the first alternative to the last: terms, simple expressions,
// comparisons, and, or, then the conditional.
expression
    : factor
    | LPAREN expression RPAREN
    | expression termOps expression
    | expression simpleExpressionOps expression
    | expression expressionOps expression
    | expression andOps expression
    | expression orOps expression
    | expression QUESTION ternaryExpressionRest
    ;

ternaryExpressionRest
    : expression COLON expression
    ;

orOps
    : '||'
    | 'or'
    ;

andOps
    : '&&'
    | 'and'
    ;

expressionOps
    : '=='
    | '!='
    | LESSTHAN
    | '<='
    | GREATERTHAN
    | '>='
    ;

simpleExpressionOps
    : '+'
    | '-'
    | '|'
    | '^'
    ;

termOps
    : '*'
    | '/'
    | '%'
    | '&'
    | '<<'
    | GREATERTHAN GREATERTHAN
    | INSTANCEOF
    | HAS
    ;

factor
    : sign? factorPrefix* primary typedecl*
    ;

factorPrefix
    : '!'
    | '~'
    ;

primary
    : primaryFirst arrayAccess* primarySuffix*
    ;

primaryFirst
    : literal
    | LPAREN expression RPAREN
    | symbolReference invocation
    | creation
    ;

primarySuffix
    : PERIOD symbolReference invocation? arrayAccess*
    ;

literal
    : symbolConstant
    | symbolReference
    | self
    | BLING
    | integerLiteral
    | floatLiteral
    | string
    | character
    | bool
    | nullReference
    ;

self
    : SELF
    | ME
    ;

invocation
    : LPAREN (argc+=expression (COMMA argc+=expression)*)? RPAREN
    ;

arrayAccess
    : OPENBRACKET expression CLOSEBRACKET
    ;

keyValuePair
    : key=expression '=>' value=expression
    ;

creation
    : objectCreation
    | op=NEW initialType=monkeyType? OPENBRACKET expression (CLOSEBRACKET | CLOSEBRACKETB)
    | op=OPENBRACKET (expression (COMMA expression)* COMMA?)? (CLOSEBRACKET (AS initialType=monkeyType)? | CLOSEBRACKETB)
    | op=BEGIN (keyValuePair (COMMA keyValuePair)* COMMA?)? END (AS initialType=monkeyType)?
    ;

objectCreation
    : NEW lvalue invocation
    ;

bool
    : TRUE
    | FALSE
    ;

nullReference
    : NULL
    ;

string
    : STRING
    ;

character
    : CHAR
    ;

number
    : signValue=sign? (integerLiteral | floatLiteral)
    ;

symbol
    : ID
    ;

symbolOrKeyword
    : symbol
    | keywords
    ;

symbolConstant
    : COLON symbolConstantId
    ;

symbolConstantId
    : symbolOrKeyword
    ;

symbolDeclaration
    : symbol
    ;

localSymbolDeclaration
    : symbol
    ;

symbolReference
    : symbol
    ;

// An annotation: a name, a name with one value, or a name with a list, as in
// (:typecheck([disableBackgroundCheck, disableGlanceCheck])).
symbolrefId
    : id=symbolOrKeyword (LPAREN (bool | string | number | nullReference | character | symbolOrKeyword) RPAREN)?
    | symbolrefIdArray
    ;

symbolrefIdArray
    : id=symbolOrKeyword LPAREN OPENBRACKET (symbolOrKeyword (COMMA symbolOrKeyword)* COMMA?)? CLOSEBRACKET RPAREN
    ;

sign
    : '+'
    | '-'
    ;

integerLiteral
    : INTNUMBER
    | HEXNUMBER
    | OCTALNUMBER
    ;

floatLiteral
    : FLOATNUMBER
    | NAN
    ;

keywords
    : CLASS | MODULE | EXTENDS | AS | USING | IMPORT | ALIAS | TYPEDEF | METHOD | INTERFACE
    | VOID | NULLTYPE | PUBLIC | PROTECTED | PRIVATE | HIDDENKW | STATIC | CONST | NATIVE | VAR
    | ENUM | FUNCTION | WHILE | DO | FOR | IF | ELSE | SWITCH | CASE | DEFAULT
    | TRY | CATCH | FINALLY | THROW | BREAK | CONTINUE | RETURN | SELF | ME | TRUE
    | FALSE | NEW | NULL | NAN | HAS | INSTANCEOF
    ;

// Keywords: token types 31-76 in this order.
CLASS       : 'class';
MODULE      : 'module';
EXTENDS     : 'extends';
AS          : 'as';
USING       : 'using';
IMPORT      : 'import';
ALIAS       : 'alias';
TYPEDEF     : 'typedef';
METHOD      : 'Method';
INTERFACE   : 'interface';
VOID        : 'Void';
NULLTYPE    : 'Null';
PUBLIC      : 'public';
PROTECTED   : 'protected';
PRIVATE     : 'private';
HIDDENKW    : 'hidden';
STATIC      : 'static';
CONST       : 'const';
NATIVE      : 'native';
VAR         : 'var';
ENUM        : 'enum';
FUNCTION    : 'function';
WHILE       : 'while';
DO          : 'do';
FOR         : 'for';
IF          : 'if';
ELSE        : 'else';
SWITCH      : 'switch';
CASE        : 'case';
DEFAULT     : 'default';
TRY         : 'try';
CATCH       : 'catch';
FINALLY     : 'finally';
THROW       : 'throw';
BREAK       : 'break';
CONTINUE    : 'continue';
RETURN      : 'return';
SELF        : 'self';
ME          : 'me';
TRUE        : 'true';
FALSE       : 'false';
NEW         : 'new';
NULL        : 'null';
NAN         : 'NaN';
HAS         : 'has';
INSTANCEOF  : 'instanceof';

// Punctuation: 77-95, separators 79-91.
INCREMENT     : '++';
DECREMENT     : '--';
PERIOD        : '.';
COMMA         : ',';
SEMICOLON     : ';';
OPENBRACKET   : '[';
CLOSEBRACKET  : ']';
BEGIN         : '{';
END           : '}';
CLOSEBRACKETB : ']b';
LPAREN        : '(';
RPAREN        : ')';
ASSIGN        : '=';
COLON         : ':';
QUESTION      : '?';
LESSTHAN      : '<';
GREATERTHAN   : '>';
WS            : [ \t\r\n\f\u00a0\ufeff]+ -> channel(HIDDEN);
BLING         : '$';

// Comments stay in the token stream on the hidden channel (1): doc comments are copied into the IR.
DOC_COMMENT   : '//!' ~[\r\n]* -> channel(HIDDEN);
LINE_COMMENT  : '//' ~[\r\n]* -> channel(HIDDEN);
BLOCK_COMMENT : '/*' .*? '*/' -> channel(HIDDEN);

ID            : ([a-zA-Z_] | [\u0080-\ufffe]) ([a-zA-Z0-9_] | [\u0080-\ufffe])*;
INTNUMBER     : ('0' | [1-9] [0-9]*) [lL]?;
HEXNUMBER     : '0' [xX] [0-9a-fA-F]+ [lL]?;
OCTALNUMBER   : '0' [0-7]+ [lL]?;
FLOATNUMBER
    : [0-9]+ '.' [0-9]+ EXPONENT? [fFdD]?
    | '.' [0-9]+ EXPONENT? [fFdD]?
    | [0-9]+ EXPONENT [fFdD]?
    | [0-9]+ [fFdD]
    ;
STRING        : '"' (~["\\] | '\\' .)* '"';
CHAR          : '\'' (~['\\] | '\\' .)* '\'';

fragment EXPONENT : [eE] [+-]? [0-9]+;
