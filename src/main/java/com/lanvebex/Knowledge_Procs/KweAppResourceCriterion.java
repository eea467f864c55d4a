/*
 * Wraps one opening parameter as a resource criterion, taking the name from the parameter and
 * resolving its type through the shared dictionary on each call.
 */
package com.lanvebex.Knowledge_Procs;

import com.lanvebex.knowledge_itfs.IKweAppResourceCriterion;
import com.lanvebex.knowledge_itfs.IKweOpeningParameter;
import com.lanvebex.knowledge_itfs.IKweType;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;

public class 
	KweAppResourceCriterion
implements 
	IKweAppResourceCriterion
	{
		private final IKweOpeningParameter _parm;
		KweAppResourceCriterion(
				IKweOpeningParameter pParm)
			{
				_parm = pParm;
			}
		@Override
		public String 
			getName()
			{
				return _parm.getName();
			}
		public IKweType
			getType(
					Object pContext)
			{
				// The parameter holds only a type name, which the dictionary resolves in the given
				// context; nothing is cached here.
				return KweInterfacesServices.getKweDictionary().findType(pContext, _parm.getType());
			}
		/**
		 * ATTENTION : cette version de la methode est une methode de "pseudo-administration"
		 */
		public IKweOpeningParameter
			getDefinition()
			{
				return _parm;
			}
	}
