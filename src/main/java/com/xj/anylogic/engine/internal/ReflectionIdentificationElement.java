package com.xj.anylogic.engine.internal;

/**
 * Элементы сигнатуры метода, используемые для его идентификации.
 */
public enum ReflectionIdentificationElement {

	/**
	 * Имя метода
	 */
	NAME,

	/**
	 * Тип, к которому принадлежит метод
	 */
	TYPE,

	/**
	 * Сигнатура аргументов (типы и количество)
	 */
	ARGUMENTS

}
