/*
 * Maps the ignore_url table through MyBatis annotations. It reads names or whole rows filtered by
 * status and app code, looks rows up by id or by first match on name, and inserts, renames and
 * deletes rows by id.
 */
package com.eltavel.zuul.dao;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

public interface IgnoreMapper {

    /**
     * Returns the name column alone rather than whole rows.
     */
    @Select("SELECT name FROM ignore_url WHERE status = #{status} AND app_code = #{appCode}")
    List<String> getAll(Integer status, String appCode);

    @Select("SELECT * FROM ignore_url WHERE status = #{status} AND app_code = #{appCode}")
    List<IgnoreVo> getListByStatus(Integer status, String appCode);

    @Select("SELECT * FROM ignore_url WHERE id = #{id}")
    IgnoreVo getById(Long id);

    /**
     * LIMIT 1 makes a repeated name return its first row instead of raising a too-many-results
     * error. Status is not part of the filter.
     */
    @Select("SELECT * FROM ignore_url WHERE name = #{name} AND app_code = #{appCode} LIMIT 1")
    IgnoreVo getByName(String name, String appCode);

    /**
     * useGeneratedKeys writes the new row's id back into the IgnoreVo passed in. The return value
     * is the row count.
     */
    @Insert("INSERT INTO ignore_url (name, status, app_code) VALUES (#{name}, #{status}, #{appCode})")
    @Options(useGeneratedKeys = true, keyProperty = "id")
    int insert(IgnoreVo ignoreVo);

    /**
     * Returns the number of rows changed, which is 0 when no row has the id.
     */
    @Update("UPDATE ignore_url SET name = #{name} WHERE id = #{id}")
    int update(Long id, String name);

    @Delete("DELETE FROM ignore_url WHERE id = #{id}")
    int delete(Long id);
}
