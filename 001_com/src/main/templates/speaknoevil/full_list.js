/* List behaviour: none beyond plain links. */
