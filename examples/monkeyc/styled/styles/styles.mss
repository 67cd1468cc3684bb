/* Two styles: a title that shows a string, a logo that shows a drawable */
title {
    text: @Strings.Hello;
    x: center;
    y: 40%;
}
logo {
    bitmap: @Drawables.LauncherIcon;
    x: -10;
}
