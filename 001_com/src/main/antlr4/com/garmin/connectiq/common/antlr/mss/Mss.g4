/*
 * Mss: the style sheets of resources (*.mss). Each style class gives the attributes of the
 * resource elements that name it as their personality:
 *
 *   /* a comment *\/
 *   title {
 *       text: @Strings.Title;
 *       font: Graphics.FONT_MEDIUM;
 *       justification: Graphics.TEXT_JUSTIFY_CENTER | Graphics.TEXT_JUSTIFY_VCENTER;
 *       x: center;
 *       y: -10%;
 *       color: #FF0000;
 *   }
 *   logo { bitmap: @MyBarrel.Drawables.Logo; fonts: [@Fonts.Small, Graphics.FONT_TINY]; }
 *
 * Rules stand in the order of the checked-in listener, tokens in the order of the numbers the
 * language server's completion and the folding code use (MssCompletionItemBuilder,
 * FoldingRangeVisitor): 5 to 26 the value keywords, 27 to 72 the property names, 73 to 83
 * the punctuation, 85 the block comment, 91 the identifier, 92 the string.
 */
grammar Mss;

topLevel
    : styleClass* EOF
    ;

styleClass
    : styleId BEGIN propertyStatement* END
    ;

styleId
    : symbol
    ;

// A property with a keyword name gets the value rule of its kind; any other name takes any value.
propertyStatement
    : prop=( COLOR | FOREGROUND | BACKGROUND | FILL_COLOR ) COLON colorValue SEMICOLON
    | prop=JUSTIFICATION COLON textJustifyValue SEMICOLON
    | prop=DIVIDER_TYPE COLON dividerTypeValue SEMICOLON
    | prop=THEME COLON menuThemeValue SEMICOLON
    | prop=FONT COLON fontValue SEMICOLON
    | prop=FONTS COLON fontArrayValue SEMICOLON
    | prop=( BITMAP | ICON | DRAWABLE ) COLON drawablesRefValue SEMICOLON
    | prop=( TEXT | LABEL | SUB_LABEL | TITLE | SHORT_LABEL | LONG_LABEL | PROMPT | DISABLED_SUB_LABEL )
      COLON stringsRefValue SEMICOLON
    | prop=( VISIBLE | CHECKED | AUTOMATIC_PALETTE | COMPRESS | DISABLE_TRANSPARENCY )
      COLON boolKeywordValue SEMICOLON
    | prop=DITHERING COLON ditheringPropertyValue SEMICOLON
    | prop=SCALE_RELATIVE_TO COLON scalePropertyValue SEMICOLON
    | prop=PACKING_FORMAT COLON packingPropertyValue SEMICOLON
    | prop=HORIZONTAL_JUSTIFICATION COLON hJustificationPropertyValue SEMICOLON
    | prop=VERTICAL_JUSTIFICATION COLON vJustificationPropertyValue SEMICOLON
    | prop=TYPE COLON typePropertyValue SEMICOLON
    | prop=( X | LOC_X ) COLON xPropertyValue SEMICOLON
    | prop=( Y | LOC_Y ) COLON yPropertyValue SEMICOLON
    | prop=( WIDTH | HEIGHT ) COLON fillKeywordValue SEMICOLON
    | prop=( FILENAME | ID | SCALE_X | SCALE_Y | RADIUS | POINTS | PALETTE_INTENSITY | CLASS | BEHAVIOR )
      COLON value SEMICOLON
    | id=lvalueSymbol COLON value SEMICOLON
    ;

colorValue
    : value
    ;

textJustifyValue
    : value
    ;

dividerTypeValue
    : value
    ;

menuThemeValue
    : value
    ;

fontValue
    : value
    ;

fontArrayValue
    : value
    ;

drawablesRefValue
    : value
    ;

stringsRefValue
    : value
    ;

boolKeywordValue
    : value
    ;

ditheringPropertyValue
    : value
    ;

scalePropertyValue
    : value
    ;

packingPropertyValue
    : value
    ;

hJustificationPropertyValue
    : value
    ;

vJustificationPropertyValue
    : value
    ;

typePropertyValue
    : value
    ;

xPropertyValue
    : value
    ;

yPropertyValue
    : value
    ;

fillKeywordValue
    : value
    ;

value
    : number
    | relativeValue
    | string
    | bool
    | color
    | symbolConstant
    | resourceRef
    | valueKeywords
    | apiConstant
    | array
    ;

number
    : signValue=sign? ( integerLiteral | floatLiteral )
    ;

sign
    : PLUS
    | MINUS
    ;

integerLiteral
    : INTNUMBER
    | HEXNUMBER
    | OCTALNUMBER
    ;

floatLiteral
    : FLOATNUMBER
    ;

// A percentage, 50% or -25%
relativeValue
    : signValue=sign? ( INTNUMBER | FLOATNUMBER ) PERCENT
    ;

string
    : STRING
    ;

bool
    : TRUE
    | FALSE
    ;

color
    : HEXCOLOR
    ;

// A Monkey C symbol, :name
symbolConstant
    : COLON symbolConstantId
    ;

symbolConstantId
    : symbol
    ;

// @Strings.Title, @MyBarrel.Drawables.Logo
resourceRef
    : AT ( barrelModuleId DOT )? resourceModule
    ;

resourceModule
    : resourceModuleId DOT resourceId
    ;

barrelModuleId
    : symbol
    ;

resourceModuleId
    : symbol
    ;

// A missing id (@Strings. before ; or }) is still an error, yet leaves the reference whole for completion.
resourceId
    : symbol
    | {false}?<fail={"missing resource id"}>
    ;

// Graphics.COLOR_RED, $.Toybox.Graphics.FONT_SMALL, several joined with |
apiConstant
    : moduleId ( PIPE moduleId )*
    ;

array
    : OPENBRACKET ( arrayValue ( COMMA arrayValue )* )? CLOSEBRACKET
    ;

arrayValue
    : value
    ;

moduleId
    : ( BLING | rvalueSymbol ) ( DOT symbol )*
    ;

symbol
    : IDENTIFIER
    | valueKeywords
    | propertyKeywords
    ;

lvalueSymbol
    : IDENTIFIER
    ;

rvalueSymbol
    : IDENTIFIER
    | propertyKeywords
    ;

propertyKeywords
    : COLOR
    | FOREGROUND
    | BACKGROUND
    | FILL_COLOR
    | JUSTIFICATION
    | DIVIDER_TYPE
    | THEME
    | FONT
    | FONTS
    | BITMAP
    | ICON
    | DRAWABLE
    | TEXT
    | LABEL
    | SUB_LABEL
    | TITLE
    | SHORT_LABEL
    | LONG_LABEL
    | PROMPT
    | DISABLED_SUB_LABEL
    | VISIBLE
    | CHECKED
    | AUTOMATIC_PALETTE
    | COMPRESS
    | DISABLE_TRANSPARENCY
    | DITHERING
    | SCALE_RELATIVE_TO
    | PACKING_FORMAT
    | HORIZONTAL_JUSTIFICATION
    | VERTICAL_JUSTIFICATION
    | TYPE
    | X
    | LOC_X
    | Y
    | LOC_Y
    | WIDTH
    | HEIGHT
    | FILENAME
    | ID
    | SCALE_X
    | SCALE_Y
    | RADIUS
    | POINTS
    | PALETTE_INTENSITY
    | CLASS
    | BEHAVIOR
    ;

valueKeywords
    : DEFAULT
    | YUV
    | PNG
    | JPG
    | SCREEN
    | IMAGE
    | RECTANGLE
    | ELLIPSE
    | CIRCLE
    | POLYGON
    | FILL
    | CENTER
    | LEFT
    | RIGHT
    | TOP
    | BOTTOM
    | START
    | DISABLED
    | NONE
    | FLOYD_STEINBERG
    ;

MINUS                   : '-' ;     // 1
PLUS                    : '+' ;
COMMA                   : ',' ;
AT                      : '@' ;     // 4

TRUE                    : 'true' ;   // 5
FALSE                   : 'false' ;
DEFAULT                 : 'default' ;
YUV                     : 'yuv' ;
PNG                     : 'png' ;
JPG                     : 'jpg' ;
SCREEN                  : 'screen' ;
IMAGE                   : 'image' ;
RECTANGLE               : 'rectangle' ;
ELLIPSE                 : 'ellipse' ;
CIRCLE                  : 'circle' ;
POLYGON                 : 'polygon' ;
FILL                    : 'fill' ;
CENTER                  : 'center' ;
LEFT                    : 'left' ;
RIGHT                   : 'right' ;
TOP                     : 'top' ;
BOTTOM                  : 'bottom' ;
START                   : 'start' ;
DISABLED                : 'disabled' ;
NONE                    : 'none' ;
FLOYD_STEINBERG         : 'floyd_steinberg' ;   // 26
COLOR                   : 'color' ;   // 27
FOREGROUND              : 'foreground' ;
BACKGROUND              : 'background' ;
FILL_COLOR              : 'fillColor' ;
JUSTIFICATION           : 'justification' ;
DIVIDER_TYPE            : 'dividerType' ;
THEME                   : 'theme' ;
FONT                    : 'font' ;
FONTS                   : 'fonts' ;
BITMAP                  : 'bitmap' ;
ICON                    : 'icon' ;
DRAWABLE                : 'drawable' ;
TEXT                    : 'text' ;
LABEL                   : 'label' ;
SUB_LABEL               : 'subLabel' ;
TITLE                   : 'title' ;
SHORT_LABEL             : 'shortLabel' ;
LONG_LABEL              : 'longLabel' ;
PROMPT                  : 'prompt' ;
DISABLED_SUB_LABEL      : 'disabledSubLabel' ;
VISIBLE                 : 'visible' ;
CHECKED                 : 'checked' ;
AUTOMATIC_PALETTE       : 'automaticPalette' ;
COMPRESS                : 'compress' ;
DISABLE_TRANSPARENCY    : 'disableTransparency' ;
DITHERING               : 'dithering' ;
SCALE_RELATIVE_TO       : 'scaleRelativeTo' ;
PACKING_FORMAT          : 'packingFormat' ;
HORIZONTAL_JUSTIFICATION : 'horizontalJustification' ;
VERTICAL_JUSTIFICATION  : 'verticalJustification' ;
TYPE                    : 'type' ;
X                       : 'x' ;
LOC_X                   : 'locX' ;
Y                       : 'y' ;
LOC_Y                   : 'locY' ;
WIDTH                   : 'width' ;
HEIGHT                  : 'height' ;
FILENAME                : 'filename' ;
ID                      : 'id' ;
SCALE_X                 : 'scaleX' ;
SCALE_Y                 : 'scaleY' ;
RADIUS                  : 'radius' ;
POINTS                  : 'points' ;
PALETTE_INTENSITY       : 'paletteIntensity' ;
CLASS                   : 'class' ;
BEHAVIOR                : 'behavior' ;   // 72

BEGIN                   : '{' ;     // 73
PERCENT                 : '%' ;
BLING                   : '$' ;
COLON                   : ':' ;     // 76
DOT                     : '.' ;
HEXCOLOR                : '#' [0-9a-fA-F]+ ;
SEMICOLON               : ';' ;
END                     : '}' ;     // 80
OPENBRACKET             : '[' ;
CLOSEBRACKET            : ']' ;
PIPE                    : '|' ;
LINE_COMMENT            : '//' ~[\r\n]* -> channel(HIDDEN) ;
COMMENT                 : '/*' .*? '*/' -> channel(HIDDEN) ;     // 85
WS                      : [ \t\r\n\f]+ -> channel(HIDDEN) ;
HEXNUMBER               : '0' [xX] [0-9a-fA-F]+ [lL]? ;
OCTALNUMBER             : '0' [0-7]+ [lL]? ;
FLOATNUMBER             : [0-9]+ '.' [0-9]+ ( [eE] [+-]? [0-9]+ )? [fFdD]?
                        | [0-9]+ [eE] [+-]? [0-9]+ [fFdD]?
                        | [0-9]+ [fFdD]
                        ;
INTNUMBER               : ( '0' | [1-9] [0-9]* ) [lL]? ;
IDENTIFIER              : [a-zA-Z_\u0080-\ufffe] [a-zA-Z_0-9\u0080-\ufffe]* ;     // 91
STRING                  : '"' ( ~["\\] | '\\' . )* '"' ;   // 92
