/* Page behaviour: none beyond plain links. */
