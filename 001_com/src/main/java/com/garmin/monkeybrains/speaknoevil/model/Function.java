/*
 * Models a documented function: its arguments, its return type, and the checks that tie its
 * comment attributes to its argument list. addCommentAttributes first lets the base class store
 * the attributes, then reports @param and @option names that match no argument. Next it attaches
 * each option to the parameter attributes of the same name, and finally reports repeated @return
 * attributes. Arguments are compared by name only, and the membership checks rely on that.
 */
package com.garmin.monkeybrains.speaknoevil.model;

import com.garmin.monkeybrains.speaknoevil.ErrorHandler;
import com.garmin.monkeybrains.speaknoevil.Filter;
import com.garmin.monkeybrains.speaknoevil.ModuleId;
import com.garmin.monkeybrains.speaknoevil.model.attributes.CommentAttribute;
import com.garmin.monkeybrains.speaknoevil.model.attributes.OptionAttribute;
import com.garmin.monkeybrains.speaknoevil.model.attributes.ParamAttribute;
import com.garmin.monkeybrains.speaknoevil.model.attributes.ReturnAttribute;
import com.garmin.monkeybrains.speaknoevil.model.types.AnyType;
import com.garmin.monkeybrains.speaknoevil.model.types.MonkeyType;

import java.io.File;
import java.util.Collections;
import java.util.List;

public class Function extends ModuleEntry {
    public static class Argument {
        private String mName;
        private MonkeyType mType;

        public Argument(String name, MonkeyType type) {
            mName = name;
            mType = type;
        }

        public Argument(String name) {
            mName = name;
            // An argument declared without a type gets AnyType.
            mType = new AnyType();
        }

        @Override
        public boolean equals(Object obj) {
            // Equality uses only the name, so new Argument(name) matches a declared argument
            // whatever its type.
            if (obj instanceof Argument) {
                return mName.equals(((Argument)obj).mName);
            }
            return false;
        }

        public String getName() {
            return mName;
        }

        public MonkeyType getType() {
            return mType;
        }
    }

    private List<Argument> mParameters;
    private MonkeyType mReturnType;

    public Function(
        ModuleId parent, String name, List<Argument> parameters, File aFile, int aLine, boolean isSeeNoEvil, Integer duplicateId
    ) {
        // Without a declared return type, the return type is AnyType.
        this(parent, name, parameters, new AnyType(), aFile, aLine, isSeeNoEvil, duplicateId);
    }

    public Function(
        ModuleId parent, String name, List<Argument> parameters, MonkeyType returnType, File aFile, int aLine, boolean isSeeNoEvil, Integer duplicateId
    ) {
        super(parent, name, ModuleEntry.EntryType.FUNCTION, aFile, aLine, isSeeNoEvil, duplicateId);
        mParameters = parameters;
        mReturnType = returnType;
    }

    @Override
    public void addCommentAttributes(List<CommentAttribute> attributes, ErrorHandler aErrorHandler) {
        // The base call must run first, because the checks below read the stored list through
        // getCommentAttributes.
        super.addCommentAttributes(attributes, aErrorHandler);

        var funcName = this.getShortName();

        // Handle special case of variadic invoke with $.Toybox.Lang.Method
        if (funcName.equals("invoke") && mParameters.isEmpty()) {
            // A parameterless invoke on Toybox Lang Method gets a single placeholder argument
            // named "parameters...", so the checks that follow compare documented names against
            // that placeholder.
            var toyboxSymbolName = ModuleId.Root.TOYBOX.getSymbolName();
            var requiredParent = ModuleId.parse(String.format("%s::Lang::Method", toyboxSymbolName)).toString();
            if (getParent().getModuleNameWithoutGlobalPrefix().equals(requiredParent)) {
                mParameters = Collections.singletonList(new Argument("parameters..."));
            }
        }

        var paramDetails = Filter.getFilteredList(getCommentAttributes(), ParamAttribute.class);
        // Each documented parameter name that is not among the arguments is reported against this
        // function's file and line, but the attribute is kept.
        for (ParamAttribute paramDetail : paramDetails) {
            String paramName = paramDetail.getParamName();
            var argument = new Argument(paramName);
            if (!mParameters.contains(argument)) {
                aErrorHandler.reportError(getFile(), getLine(), com.garmin.monkeybrains.speaknoevil.Error.Code.UNKNOWN_FUNCTION_PARAMETER, new Object[] {paramName, funcName});
            }
        }

        var optionsAttributes = Filter.getFilteredList(getCommentAttributes(), OptionAttribute.class);
        // An option without a name names no argument, so it is neither checked nor attached.
        optionsAttributes.removeIf(option -> option.getOptionName() == null);
        // Options are checked the same way, since an option name must name an argument.
        for (OptionAttribute option : optionsAttributes) {
            String paramName = option.getOptionName();
            var argument = new Argument(paramName);
            if (!mParameters.contains(argument)) {
                aErrorHandler.reportError(getFile(), getLine(), com.garmin.monkeybrains.speaknoevil.Error.Code.UNKNOWN_FUNCTION_PARAMETER, new Object[] {paramName, funcName});
            }
        }

        // Every parameter attribute whose name matches the option receives it, so an option is
        // added to each repeated @param of that name.
        for (OptionAttribute option : optionsAttributes) {
            String optionName = option.getOptionName();
            for (ParamAttribute param : paramDetails) {
                String paramName = param.getParamName();
                if (optionName.equals(paramName)) {
                    param.addOption(option);
                }
            }
        }

        // The repeated @return check runs on the attributes passed in, not on the stored list.
        checkDuplicateAttribute(Filter.getFilteredList(attributes, ReturnAttribute.class), aErrorHandler, "@return");
    }

    public List<Argument> getParameters() {
        return mParameters;
    }

    public MonkeyType getReturnType() {
        return mReturnType;
    }
}
