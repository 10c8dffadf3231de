/*
 * Persists a new application together with its two starting access-control entries, through the
 * current session of the injected Hibernate SessionFactory, so a caller must already have a
 * session bound. The application is saved before the two entries that point to it.
 */
package com.taldelor.smartforms.dao;

import com.taldelor.smartforms.entity.DatAppAcl;
import com.taldelor.smartforms.entity.DatApplication;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Date;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository("datApplicationDao")
public class DatApplicationDao implements Serializable {
 	 
	@Autowired
	private SessionFactory sessionFactory;
	 
	/**
	 * Assigns the id "appid:" plus a random UUID and stamps create and update times with one
	 * shared instant, then saves the application. It next adds a default ACL of level "noaccess"
	 * with both document permits off, and a second ACL that makes the creator an "employee"
	 * "manager" with both permits on. It returns the generated id.
	 */
	public String create(DatApplication datapp){	
	 	Session session = sessionFactory.getCurrentSession();
	 	String uid = "appid:"+UUID.randomUUID().toString();
	 	Timestamp tsnow = new Timestamp(new Date().getTime());
	 	datapp.setAppId(uid);
	 	datapp.setCreateTime(tsnow);
	 	datapp.setUpdateTime(tsnow);
	 	session.save(datapp);
	 	
	 	// A blank or null creator is stored as an empty string on both ACL rows, so the manager
	 	// entry then has an empty object id.
	 	String creator = "";
	 	if(StringUtils.isBlank(datapp.getCreator())) creator="";
	 	else creator = datapp.getCreator();
	 	
	 	//创建默认的acl
	 	DatAppAcl appacl = new DatAppAcl();
	 	appacl.setAclId("aclid:"+UUID.randomUUID().toString());
	 	appacl.setAclLevel("noaccess");
	 	appacl.setDatApplication(datapp);
	 	appacl.setIsDefault("yes");
	 	appacl.setCreateDocPermit("off");
	 	appacl.setDeleteDocPermit("off");
	 	appacl.setAclObjectType("default");
	 	appacl.setAclObjectId("");
	 	appacl.setCreateTime(tsnow);
	 	appacl.setCreator(creator);
	 	appacl.setUpdateTime(tsnow);
	 	appacl.setUpdateBy(creator);
	 	session.save(appacl);
	 	
	 	//默认app的创建着拥有最大权限
	 	appacl = new DatAppAcl();
	 	appacl.setAclId("aclid:"+UUID.randomUUID().toString());
	 	appacl.setAclLevel("manager");
	 	appacl.setDatApplication(datapp);
	 	appacl.setIsDefault("no");
	 	appacl.setCreateDocPermit("on");
	 	appacl.setDeleteDocPermit("on");
	 	appacl.setAclObjectType("employee");
	 	appacl.setAclObjectId(creator);
	 	appacl.setCreateTime(tsnow);
	 	appacl.setCreator(creator);
	 	appacl.setUpdateTime(tsnow);
	 	appacl.setUpdateBy(creator);
	 	session.save(appacl);

	 	return uid;	 	
	 }
}
