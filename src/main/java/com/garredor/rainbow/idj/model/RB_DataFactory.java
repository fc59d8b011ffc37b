/*
 * Turns JSON text, or an already parsed object tree, into the RB_Data subclass that matches a data
 * type. A string is first parsed by RootObjectFromJson. DataForType then guesses the type from the
 * root map's "type" field when it is unknown, picks a class for that type, builds it through its
 * single-Object constructor and calls specificInit on it. One ObjectMapper is created on first use
 * and shared by parsing and serializing. Errors are printed rather than thrown and lead to a null
 * root or a null result.
 */
package com.garredor.rainbow.idj.model;

import com.garredor.rainbow.idj.model.ElementBased.RB_BasicElement;
import com.garredor.rainbow.idj.model.ElementBased.RB_InfoElement;
import com.garredor.rainbow.idj.model.ElementBased.RB_ListElement;
import com.garredor.rainbow.idj.model.ElementBased.RB_MapElement;
import com.garredor.rainbow.idj.model.ElementBased.RB_MultiListElement;
import com.garredor.rainbow.idj.model.ElementBased.RB_PhotoAlbumElement;
import com.garredor.rainbow.idj.model.ElementBased.RB_PhotoAlbumListElement;
import com.garredor.rainbow.idj.model.ElementBased.RB_ScheduleListElement;
import com.garredor.rainbow.idj.model.ElementBased.RB_WebElement;
import com.garredor.rainbow.idj.model.datatypes.RB_Data;
import com.garredor.rainbow.idj.model.datatypes.RB_DataCommentList;
import com.garredor.rainbow.idj.model.datatypes.RB_DataType;
import com.garredor.rainbow.idj.model.datatypes.RB_DataUploadResult;
import com.garredor.rainbow.idj.model.datatypes.RB_DataUploadResultIdCreated;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public class RB_DataFactory {
	/**
	 * Created on first use by either JSON method and reused afterwards.
	 */
	private static ObjectMapper s_JacksonObjectMapper;

	@SuppressWarnings("unchecked")
	public static RB_Data DataForType(RB_DataType type, Object jsonRootObject) {

		if (type == RB_DataType.RB_DataTypeUnknown) {
			// On va deviner le vrai type que doit avoir la data
			type = GuessedDataTypeFromRootObject(jsonRootObject);
		}

		// Any type not listed in the switch falls back to RB_Data itself.
		Class dataClass = SpecificClassForDataType(type);

		RB_Data data = null;
		try {
			// Every target class needs a public constructor that takes one Object, the parsed
			// root. If that constructor is missing or throws, the exception is printed and data
			// stays null.
			data = (RB_Data) dataClass.getConstructor(Object.class).newInstance(
					jsonRootObject);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}

		// specificInit runs only on an object that was actually built.
		if (data != null) {
			data.specificInit();
		}

		return data;
	}

	public static RB_Data DataForType(RB_DataType type, String jsonString) {
		// A root that fails both parse attempts arrives in the other overload as null.
		Object jsonRootObject = RootObjectFromJson(jsonString);
		return DataForType(type, jsonRootObject);
	}

	private static RB_DataType GuessedDataTypeFromRootObject(
			Object jsonRootObject) {
		// This default covers a root that is not a map or has no "type" key, such as a list root.
		RB_DataType dataType = RB_DataType.RB_DataTypeElement;

		if (jsonRootObject instanceof Map<?, ?>) {
			@SuppressWarnings("unchecked")
			Map<String, String> rootMap = (Map<String, String>) jsonRootObject;

			if (rootMap.containsKey("type")) {
				// The value is read as text and parsed as an int. For example, "type": "3" gives
				// 3, which is then mapped to an element data type.
				int typeNumber = Integer.parseInt(rootMap.get("type"));
				dataType = RB_DataType.GetElementDataTypeFromNumber(typeNumber);
			}

		}

		return dataType;
	}

	/**
	 * Serializes any tree back to JSON with the shared mapper and returns null if writing fails.
	 */
	public static String JsonFromRootObject(Object jsonRootObject) {

		if (s_JacksonObjectMapper == null) {
			s_JacksonObjectMapper = new ObjectMapper();
		}

		String jsonString = null;

		try {
			jsonString = s_JacksonObjectMapper
					.writeValueAsString(jsonRootObject);
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		return jsonString;
	}

	private static Object RootObjectFromJson(String jsonString) {

		Object jsonRootObject = null;

		if (s_JacksonObjectMapper == null) {
			s_JacksonObjectMapper = new ObjectMapper();
		}

		// The first attempt expects a JSON array of objects. A parse or mapping error sets this
		// flag so that a second attempt reads a single object instead.
		boolean rootIsAMapstringObject = false;

		try {

			jsonRootObject = s_JacksonObjectMapper.readValue(jsonString,
					new TypeReference<List<Map<String, Object>>>() {
					});

		} catch (JsonParseException e) {
			System.out
					.println("ERREUR Parsing JSON " + jsonString);
			e.printStackTrace();
			// A syntax error also triggers the retry, which fails again and leaves the root null.
			rootIsAMapstringObject = true;
		} catch (JsonMappingException e) {
			// Erreur car on s'attendait à avoir une List<Map<string,object>>
			rootIsAMapstringObject = true;
		} catch (IOException e) {
			// Any other I/O error skips the retry, so the result stays null.
			e.printStackTrace();
		}

		try {
			if (rootIsAMapstringObject) {
				// For example, {"type":"3"} fails the list mapping and is read here as a Map,
				// while [{...}] already succeeded as a List.
				jsonRootObject = s_JacksonObjectMapper.readValue(jsonString,
						new TypeReference<Map<String, Object>>() {
						});
			}
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return jsonRootObject;
	}

	private static Class SpecificClassForDataType(RB_DataType type) {
		Class dataClass = RB_Data.class;

		// Several types share a class: four list-like types build RB_ListElement, and the KML map
		// type builds RB_WebElement.
		switch (type) {
		case RB_DataTypeInfoElement:
			dataClass = RB_InfoElement.class;
			break;
		case RB_DataTypeElement:
			dataClass = RB_BasicElement.class;
			break;
		case RB_DataTypeElementCommentList:
			dataClass = RB_DataCommentList.class;
			break;
		case RB_DataTypeListElement:
		case RB_DataTypeNewsListElement:
		case RB_DataTypeRssListElement:
		case RB_DataTypeTextElement:
			dataClass = RB_ListElement.class;
			break;
		case RB_DataTypeMapElement:
			dataClass = RB_MapElement.class;
			break;
		case RB_DataTypeWebElement:
		case RB_DataTypeMapKmlElement:
			dataClass = RB_WebElement.class;
			break;
		case RB_DataTypeMultiListElement:
			dataClass = RB_MultiListElement.class;
			break;
		case RB_DataTypePhotoAlbumElement:
			dataClass = RB_PhotoAlbumElement.class;
			break;
		case RB_DataTypePhotoAlbumListElement:
			dataClass = RB_PhotoAlbumListElement.class;
			break;
		case RB_DataTypeScheduleElement:
			dataClass = RB_ScheduleListElement.class;
			break;
		case RB_DataUploadResult:
			dataClass = RB_DataUploadResult.class;
			break;
		case RB_DataUploadResultIdCreated:
			dataClass = RB_DataUploadResultIdCreated.class;
			break;
		case RB_DataTypeUnknown:
			dataClass = RB_Data.class;
			break;
		}

		return dataClass;
	}
}
