/*
 * Keeps a static registry that maps console command names to static methods taking a String array.
 * registerFunction looks each method up by reflection once. process splits a typed line into a
 * name and arguments and invokes the stored method. help formats the registry sorted by name.
 */
package com.belvivio.glitterdeep;

import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ObjectMap;
import com.badlogic.gdx.utils.reflect.ClassReflection;
import com.badlogic.gdx.utils.reflect.Method;
import com.badlogic.gdx.utils.reflect.ReflectionException;
import com.belvivio.util.Log;

/**
 * Contains functions that can be used as console commands.
 */
public class ConsoleManager
{
	/**
	 * Keyed by command name; registering a name again replaces the earlier entry.
	 */
	private static ObjectMap<String, CommandInfo> _functions = new ObjectMap<String, CommandInfo>();
	
	static
	{
		// Runs on class load, so help is registered before anything else.
		registerFunction("help", "help", "Displays this text.", ConsoleManager.class, "help");
	}
	
	/**
	 * Gets a help string that lists the commands.
	 * @param functions Optional list of commands to get help for.
	 * @return The command help.
	 */
	public static String help(String... functions)
	{
		// With no arguments the filter is empty and every command is listed.
		Array<String> filter = new Array<String>(functions);
		
		StringBuffer buffer = new StringBuffer();
		Array<String> keys = _functions.keys().toArray();
		keys.sort();
		boolean first = true;
		for(String key : keys)
		{
			CommandInfo info = _functions.get(key);
			// The filter matches command names, not display names.
			if (filter.size == 0 || filter.contains(info.commandName, false))
			{
				if (first)
				{
					first = false;
				}
				else
				{
					buffer.append("\n");
				}
				
				buffer.append(info.displayName);
				buffer.append("\n  ").append(info.description);
			}
		}
		
		// Empty output means nothing matched, so the requested names are echoed back instead.
		if (buffer.length() == 0)
		{
			buffer.append("Command(s) ");
			for(String function : functions)
			{
				buffer.append(function).append(", ");
			}
			buffer.append(" not found.");
		}
		
		return buffer.toString();
	}
	
	/**
	 * Processes a console command.
	 * @param command The command to process.
	 * @return Result of the command.
	 */
	public static Object process(String command)
	{
		Object result = null;
		
		// A limit of 2 splits at the first space only, so "help help" gives the name "help", then
		// args {"help"}.
		String[] split = command.split(" ", 2);
		String commandName = split[0];
		if (_functions.containsKey(commandName))
		{
			String[] args = split.length > 1 ? split[1].split(" ") : new String[0];
			try
			{
				// The cast hands args over as the single String[] parameter instead of spreading
				// it as varargs.
				result = _functions.get(commandName).handler.invoke(null, (Object)args);
			}
			catch (ReflectionException e)
			{
				// Failures return as text, the message followed by one stack frame per line,
				// instead of propagating.
				result = e.getMessage();
				for(StackTraceElement element : e.getStackTrace())
				{
					result += "\n" + element.toString();
				}
			}
		}
		else
		{
			result = "Unknown Command: " + commandName;
		}
		return result;
	}
	
	public static void registerFunction(String commandName, String displayName, String description, Class<?> type, String methodName)
	{
		CommandInfo info = new CommandInfo(commandName, displayName, description, type, methodName);
		_functions.put(commandName, info);
	}
	
	private static class CommandInfo
	{
		public String commandName;
		public String displayName;
		public String description;
		public Method handler;
		public CommandInfo(String commandName, String displayName, String description, Class<?> type, String methodName)
		{
			this.commandName = commandName;
			this.displayName = displayName;
			this.description = description;
			
			try
			{
				// Only a method taking exactly one String[] matches; otherwise the error is logged
				// and handler stays null.
				handler = ClassReflection.getMethod(type, methodName, String[].class);
			}
			catch (ReflectionException e)
			{
				Log.logException(e);
			}
		}
	}
}
