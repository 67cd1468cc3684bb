/*
 * Builds Language Server Protocol call hierarchy results for Monkey C symbols in two modes. The
 * first constructor handles a prepare request: it resolves the symbol at a cursor position, from a
 * workspace source file or the API MIR file, into at most one CallHierarchyItem. The second
 * constructor takes a NamespaceId from the Toybox API or a workspace definition and fills either
 * the incoming or the outgoing call list. Outgoing calls come from the function's recorded
 * outgoing calls. Incoming calls come from the references and invokes of every workspace source
 * file. A class is handled through its "initialize" member, and every item is built by
 * createCallHierarchyItem, which also encodes the workspace root folder into the item's data.
 */
package com.garmin.monkeybrains.languageserver.requests;

import com.garmin.monkeybrains.compiler2.ir.namespace.Classdef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Functiondef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Moduledef;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;
import com.garmin.monkeybrains.compiler2.ir.namespace.Valuedef;
import com.garmin.monkeybrains.languageserver.LSClientLogger;
import com.garmin.monkeybrains.languageserver.LSContext;
import com.garmin.monkeybrains.languageserver.project.FileManager;
import com.garmin.monkeybrains.languageserver.project.Location;
import com.garmin.monkeybrains.languageserver.project.MonkeyCFileContext;
import com.garmin.monkeybrains.languageserver.project.MonkeyCSymbolContext;
import com.garmin.monkeybrains.languageserver.workspace.WorkspaceContext;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.lsp4j.CallHierarchyIncomingCall;
import org.eclipse.lsp4j.CallHierarchyItem;
import org.eclipse.lsp4j.CallHierarchyOutgoingCall;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;

/**
 * Container for all the information required to provide Call Hierarchy request results. 
 */
public class CallHierarchyContext extends HierarchyContext
{
	/**
	 * Enum type that describes a call hierarchy request.
	 */
	public enum CallHierarchyType
	{
		/**
		 * Gather all incoming calls.
		 */
		INCOMING,
		/**
		 * Gather all outgoing calls.
		 */
		OUTGOING
	}

	/**
	 * Enum type that describes a type of call value.
	 */
	public enum CallHierarchyValueType
	{
		/**
		 * Class type.
		 */
		CLASS,
		/**
		 * Function type.
		 */
		FUNCTION;

		/**
		 * Returns true if this enum value type is function.
		 */
		public boolean isFunction()
		{
			return this == FUNCTION;
		}
	}
	/**
	 * Prepare mode: only getCallHierarchy has a result, and both call lists stay null for this
	 * instance.
	 */
	public CallHierarchyContext(FileManager fileManager, LSContext langServerCtx, RequestContext requestCtx, Position position)
	{
		mCallHierarchyItems = prepareCallHierarchy(fileManager, langServerCtx, requestCtx, position);
		mIncomingCallItems = null;
		mOutgoingCallItems = null;
	}

	/**
	 * Resolve mode: the call lists are allocated before resolveCallHierarchy runs because the
	 * resolve methods append to them. On any lookup failure they stay empty rather than null, and
	 * getCallHierarchy returns null.
	 */
	public CallHierarchyContext(FileManager fileManager, LSContext langServerCtx, WorkspaceContext workspaceCtx, NamespaceId id, CallHierarchyType type)
	{
		mCallHierarchyItems = null;
		mIncomingCallItems = new ArrayList<>();
		mOutgoingCallItems = new ArrayList<>();
		resolveCallHierarchy(fileManager, langServerCtx, workspaceCtx, id, type);
	}

	/**
	 * Returns the list of call hierarchy items.
	 */
	public List<CallHierarchyItem> getCallHierarchy()
	{
		// Null in resolve mode or when prepareCallHierarchy found no usable symbol; otherwise a
		// list of zero or one item.
		return mCallHierarchyItems;
	}

	/**
	 * Returns the list of outgoing call hierarchy items.
	 */
	public List<CallHierarchyOutgoingCall> getOutgoingCallHierarchy()
	{
		return mOutgoingCallItems;
	}

	/**
	 * Returns the list of incoming call hierarchy items.
	 */
	public List<CallHierarchyIncomingCall> getIncomingCallHierarchy()
	{
		return mIncomingCallItems;
	}

	/**
	 * Toybox ids are looked up among the API modules and other ids among workspace definitions; if
	 * either lookup fails, the method returns early and both lists stay empty.
	 */
	private void resolveCallHierarchy(FileManager fileManager, LSContext langServerCtx, WorkspaceContext workspaceCtx, NamespaceId id, CallHierarchyType type)
	{
		Valuedef valuedef;
		if (id.startsWith(NamespaceId.TOYBOX))
		{
			valuedef = getApiValue(id, langServerCtx);
			if (valuedef == null)
			{
				return;
			}
		}
		else
		{
			MonkeyCFileContext.DefinedSymbolContext ctx = workspaceCtx.getDefinition(fileManager, id);
			if (ctx == null)
			{
				LSClientLogger.getInstance().logError(String.format("Unable to find definition for id '%s'.", id));
				return;
			}
			valuedef = ctx.getValuedef();
		}

		// Any type other than OUTGOING, including null, is treated as an incoming request.
		if (type == CallHierarchyType.OUTGOING)
		{
			resolveOutgoingCalls(valuedef, fileManager, langServerCtx, workspaceCtx);
		}
		else
		{
			resolveIncomingCalls(valuedef, fileManager, langServerCtx, workspaceCtx);
		}
	}

	/**
	 * A class is swapped for its "initialize" member, so a class's outgoing calls are those of its
	 * constructor; a class without one, or any non-function value, is logged and yields nothing.
	 */
	private void resolveOutgoingCalls(Valuedef value, FileManager fileManager, LSContext langServerCtx, WorkspaceContext workspaceCtx)
	{
		if (value instanceof Classdef)
		{
			NamespaceId classId = value.getId();
			value = ((Classdef)value).getMember("initialize");
			if (value == null)
			{
				LSClientLogger.getInstance().logError(String.format("Unable to find function value for symbol '%s'.", classId));
				return;
			}
		}
		if (!(value instanceof Functiondef))
		{
			LSClientLogger.getInstance().logError(String.format("Unable to find function value for symbol '%s'.", value.getId()));
			return;
		}

		// Each entry maps a callee id to whether it is a class or a function, which picks how
		// createCallHierarchyItem looks it up.
		for (Map.Entry<NamespaceId, CallHierarchyValueType> outgoingCall : ((Functiondef)value).getOutgoingCalls().entrySet())
		{
			NamespaceId outgoingCallId = outgoingCall.getKey();
			boolean isFunction = outgoingCall.getValue().isFunction();
			CallHierarchyItem item = createCallHierarchyItem(fileManager, langServerCtx, workspaceCtx, outgoingCallId, isFunction);
			if (item != null)
			{
				// The single range reported is the callee item's own definition range, not the
				// call site inside the caller; callees whose item cannot be built are dropped.
				mOutgoingCallItems.add(new CallHierarchyOutgoingCall(item, Collections.singletonList(item.getRange())));
			}
		}
	}

	/**
	 * For a class, id becomes its initialize id (or null if there is none) and classId the class.
	 * For a class member named initialize, classId is its parent, so instantiating the class also
	 * counts as a call. For example, "App.View.initialize" gives classId "App.View".
	 */
	private void resolveIncomingCalls(Valuedef value, FileManager fileManager, LSContext langServerCtx, WorkspaceContext workspaceCtx)
	{
		NamespaceId id = value.getId();
		NamespaceId classId = null;
		if (value instanceof Classdef)
		{
			classId = value.getId();
			Valuedef init = ((Classdef)value).getMember("initialize");
			value = init != null ? init : value;
			id = init != null ? init.getId() : null;
		}
		else if (value instanceof Functiondef)
		{
			if (id.getLastModule().equals("initialize") && ((Functiondef)value).isClassMember())
			{
				classId = id.getParent();
			}
		}

		// A Classdef without initialize still passes this check; only instantiations of the class
		// are then searched.
		if (!(value instanceof Functiondef) && !(value instanceof Classdef))
		{
			LSClientLogger.getInstance().logError(String.format("Unable to find function value for symbol '%s'.", value.getId()));
			return;
		}

		for (File sourceFile : workspaceCtx.getAllWorkspaceSourceFiles())
		{
			MonkeyCFileContext sourceFileCtx = fileManager.getContextForMonkeyCFile(sourceFile);
			if (sourceFileCtx == null)
			{
				LSClientLogger.getInstance().logError(String.format("Unable to find Monkey C file context for file '%s'.", sourceFile.getAbsolutePath()));
				continue;
			}
			// The caller map is fresh for each file, so one caller found in two files gives two
			// incoming calls. Within a file, hits on both the function id and the class id merge
			// into one entry per caller.
			Map<NamespaceId, List<Range>> incomingCalls = new HashMap<>();
			if (id != null)
			{
				addIncomingCallsForId(sourceFileCtx, id, incomingCalls, false, fileManager, langServerCtx, workspaceCtx);
			}
			if (classId != null)
			{
				addIncomingCallsForId(sourceFileCtx, classId, incomingCalls, true, fileManager, langServerCtx, workspaceCtx);
			}
		}
	}

	private void addIncomingCallsForId(MonkeyCFileContext fileCtx, NamespaceId id, Map<NamespaceId, List<Range>> incomingCalls, boolean isClass, FileManager fileManager, LSContext langServerCtx, WorkspaceContext workspaceCtx)
	{
		Set<Location> references = fileCtx.getReferencedSymbolMap().get(id);
		if (references != null)
		{
			for (Location referenceLoc : references)
			{
				MonkeyCSymbolContext symbolCtx = fileCtx.getMonkeyCSymbolContext(referenceLoc);
				if (symbolCtx == null)
				{
					LSClientLogger.getInstance().logError(String.format("Unable to find symbol at location '%s'.", referenceLoc.toString()));
					continue;
				}
				// For a class id only references that instantiate the class count; object method
				// symbols are skipped in both passes.
				if ((isClass && !symbolCtx.isClassInstantiation()) || symbolCtx.isObjMethodSymbol())
				{
					continue;
				}

				// The parent id is the enclosing symbol, which is treated as the caller;
				// references without one are ignored.
				NamespaceId parentId = symbolCtx.getParentId();
				if (parentId == null)
				{
					continue;
				}
				if (incomingCalls.containsKey(parentId))
				{
					// The ranges list is shared with the CallHierarchyIncomingCall already added,
					// so appending here extends that emitted call.
					incomingCalls.get(parentId).add(referenceLoc.getRange());
				}
				else
				{
					boolean isFunction = !(symbolCtx.getValuedef() instanceof Classdef);
					CallHierarchyItem item = createCallHierarchyItem(fileManager, langServerCtx, workspaceCtx, parentId, isFunction);
					if (item == null)
					{
						LSClientLogger.getInstance().logError(String.format("Unable to create call hierarchy item for '%s'.", parentId));
						continue;
					}
					List<Range> ranges = new ArrayList<>();
					ranges.add(referenceLoc.getRange());
					mIncomingCallItems.add(new CallHierarchyIncomingCall(item, ranges));
					incomingCalls.put(parentId, ranges);
				}
			}
		}

		// Second source of callers: a map from calling function id to its invoke ranges for this
		// id, merged into the same per-file entries as the references.
		Map<NamespaceId, List<Range>> invokes = fileCtx.getFunctionInvokes(id);
		if (invokes != null)
		{
			for (NamespaceId funcId : invokes.keySet())
			{
				if (incomingCalls.containsKey(funcId))
				{
					// Same shared-list trick: addAll extends the incoming call created earlier for
					// this caller.
					incomingCalls.get(funcId).addAll(invokes.get(funcId));
				}
				else
				{
					CallHierarchyItem item = createCallHierarchyItem(fileManager, langServerCtx, workspaceCtx, funcId, true);
					if (item == null)
					{
						LSClientLogger.getInstance().logError(String.format("Unable to create call hierarchy item for '%s'.", funcId));
						continue;
					}
					List<Range> ranges = new ArrayList<>();
					ranges.addAll(invokes.get(funcId));
					mIncomingCallItems.add(new CallHierarchyIncomingCall(item, ranges));
					incomingCalls.put(funcId, ranges);
				}
			}
		}
	}

	/**
	 * Without a Monkey C file context, the position is looked up in the API MIR, and an API id
	 * with no module context is treated as a function. A local symbol is replaced by its enclosing
	 * function. Values that are neither function nor class give null.
	 */
	private List<CallHierarchyItem> prepareCallHierarchy(FileManager fileManager, LSContext langServerCtx, RequestContext requestCtx, Position pos)
	{
		File file = requestCtx.getFile();
		MonkeyCFileContext fileCtx = fileManager.getContextForMonkeyCFile(file);
		NamespaceId id;
		boolean isFunction = false;
		if (fileCtx == null)
		{
			id = getSymbolInApiMir(file, langServerCtx, pos);
			if (id == null)
			{
				// Null, not an empty list, means no symbol; an empty list means the symbol was
				// found but its item could not be built.
				return null;
			}
			if (langServerCtx.getApiNamespace().getModuledefContext(id) == null)
			{
				isFunction = true;
			}
		}
		else
		{
			MonkeyCSymbolContext symbolCtx = getSymbolInMonkeyC(fileCtx, file, pos);
			if (symbolCtx == null)
			{
				return null;
			}

			if (symbolCtx.isLocal())
			{
				id = symbolCtx.getParentId();
				isFunction = true;
			}
			else
			{
				Valuedef value = symbolCtx.getValuedef();
				if (value == null)
				{
					LSClientLogger.getInstance().logError(String.format("Could not find definition for symbol '%s'.", symbolCtx.getName()));
					return null;
				}
				id = value.getId();
				isFunction = value instanceof Functiondef;
				if (!isFunction && !(value instanceof Classdef))
				{
					return null;
				}
			}
		}

		List<CallHierarchyItem> callHierarchies = new ArrayList<>();
		CallHierarchyItem callItem = createCallHierarchyItem(fileManager, langServerCtx, requestCtx.getWorkspaceContext(), id, isFunction);
		if (callItem != null)
		{
			callHierarchies.add(callItem);
		}

		return callHierarchies;
	}

	/**
	 * Toybox functions are found as members of their parent module and other API ids as modules,
	 * located by their API MIR position. Workspace symbols prefer the generated-resource location
	 * over the plain definition location.
	 */
	private CallHierarchyItem createCallHierarchyItem(FileManager manager, LSContext langServerCtx, WorkspaceContext workspaceCtx, NamespaceId id, boolean isFunction)
	{
		Valuedef value = null;
		Location location = null;
		if (id.startsWith(NamespaceId.TOYBOX))
		{
			if (isFunction)
			{
				Moduledef module = langServerCtx.getApiModule(id.getParent());
				if (module != null)
				{
					value = module.getMember(id.getLastModule());
				}
			}
			else
			{
				value = langServerCtx.getApiModule(id);
			}
			if (value == null)
			{
				LSClientLogger.getInstance().logError(String.format("Unable to find definition for symbol '%s'.", id));
				return null;
			}
			Position pos = value.getApiMirPosition();
			if (pos == null)
			{
				LSClientLogger.getInstance().logError(String.format("Unable to find location information for API symbol '%s'.", id));
				return null;
			}
			location = new Location(langServerCtx.getApiMir(), pos.getLine(), pos.getCharacter());
		}
		else
		{
			MonkeyCFileContext.DefinedSymbolContext ctx = workspaceCtx.getDefinition(manager, id);
			if (ctx == null)
			{
				// A missing initialize falls back to its class. For example, "App.View.initialize"
				// with no definition becomes "App.View", so the item is named "View" and points at
				// the class.
				if (isFunction && id.getLastModule().equals("initialize"))
				{
					id = id.getParent();
					ctx = workspaceCtx.getDefinition(manager, id);
				}
				if (ctx == null)
				{
					LSClientLogger.getInstance().logError(String.format("Unable to find definition for symbol '%s'.", id));
					return null;
				}
			}
			location = ctx.getRezMcGenLocation();
			if (location == null)
			{
				location = ctx.getLocation();
				if (location == null)
				{
					LSClientLogger.getInstance().logError(String.format("Unable to find location for symbol '%s'.", id));
					return null;
				}
			}
			value = ctx.getValuedef();
		}
		// Plain modules are rejected; a Classdef, though also a Moduledef, passes.
		if (value instanceof Moduledef && !(value instanceof Classdef))
		{
			LSClientLogger.getInstance().logError(String.format("Unable to find definition for symbol '%s'.", id));
			return null;
		}
		Range range = location.getRange();
		// The name is the last id component, and the same range serves as both the full range and
		// the selection range.
		CallHierarchyItem item = new CallHierarchyItem(id.getLastModule(), value.getSymbolKind(), location.getUri(), range, range);
		String data = "";
		// An interface function whose id starts with "$" gets the id as its detail. Any other
		// interface function carries the id in the data prefix instead and gets no detail.
		if (value instanceof Functiondef
			&& ((Functiondef)value).isInterfaceFunc())
		{
			String strId = id.toString();
			if (strId.startsWith("$"))
			{
				item.setDetail(strId);
			}
			else
			{
				data += strId;
			}
		}
		else
		{
			item.setDetail(id.toString());
		}
		// The data becomes "<id>;<root>" for interface functions not starting with "$" and
		// ";<root>" otherwise, for example "Shape.draw;/work/app" versus ";/work/app".
		data += ";" + workspaceCtx.getRootFolder().getAbsolutePath();
		item.setData(data);
		return item;
	}

	/**
	 * The id is tried first as a whole API module, then as a member of its parent module. Only a
	 * function member is accepted, so an API class or module is found only by the first lookup.
	 */
	private Valuedef getApiValue(NamespaceId id, LSContext langServerCtx)
	{
		Valuedef value = langServerCtx.getApiModule(id);
		if (value == null)
		{
			Moduledef module = langServerCtx.getApiModule(id.getParent());
			if (module == null)
			{
				LSClientLogger.getInstance().logError(String.format("Unable to find definition for symbol '%s'.", id));
				return null;
			}
			value = module.getMember(id.getLastModule());
			if (!(value instanceof Functiondef))
			{
				LSClientLogger.getInstance().logError(String.format("Unable to find function definition for symbol '%s'.", id));
				return null;
			}
		}

		return value;
	}

	/**
	 * Prepare-mode result; the two call lists below are filled only in resolve mode.
	 */
	private final List<CallHierarchyItem> mCallHierarchyItems;
	private final List<CallHierarchyIncomingCall> mIncomingCallItems;
	private final List<CallHierarchyOutgoingCall> mOutgoingCallItems;
}
