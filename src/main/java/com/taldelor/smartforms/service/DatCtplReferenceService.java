/*
 * Reads template reference records, which DatContentTemplateService checks before it deletes any
 * template.
 */
package com.taldelor.smartforms.service;

import com.taldelor.smartforms.entity.DatCtplReference;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class DatCtplReferenceService extends BaseDataService{
	private static final long serialVersionUID = 758146901732994495L;
	private static final Logger LOG = LoggerFactory.getLogger(DatCtplReferenceService.class);
	
	
	/**
	 * Loads every reference row; callers filter them in memory.
	 */
	public List<DatCtplReference> findAll(){
		return gdao.findAll(DatCtplReference.class);
	}
	
	
}
